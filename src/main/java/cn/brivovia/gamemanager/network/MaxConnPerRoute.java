package cn.brivovia.gamemanager.network;

import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;

/**
 * Caps every route at 6 connections, matching the pool's total limit.
 */
final class MaxConnPerRoute implements ConnPerRoute {
    public int getMaxForRoute(HttpRoute httpRoute) {
        return 6;
    }
}
