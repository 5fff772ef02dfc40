package cn.brivovia.gamemanager.event;

/**
 * Called on the main thread, once per message for each registered listener.
 */
public interface MessageListener {
    void onMessage(PooledMessage message);
}
