package cn.brivovia.gamemanager.event;

/**
 * Called on a pool thread, once per message for each registered listener.
 */
public interface MessageListener {
    void onMessage(PooledMessage message);
}
