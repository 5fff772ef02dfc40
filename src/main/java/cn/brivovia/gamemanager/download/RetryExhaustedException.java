package cn.brivovia.gamemanager.download;

/**
 * 下载单个文件时，出现异常，经过多次重试仍没有下载完成。
 */
public class RetryExhaustedException extends RuntimeException {
}
