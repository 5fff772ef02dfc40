/*
 * Message objects passed through MessagePump are reused through a static pool of up to 15
 * instances. obtain takes a pooled message and overwrites its fields, or creates a new one when
 * the pool is empty. recycle resets a message to NONE, priority 1 and null data, then returns it
 * to the pool when there is room.
 */
package cn.brivovia.gamemanager.event;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 消息类，用于 pump 传递数据
 *
 */
public class PooledMessage {

    public MessageType type;
    public Object data;
    public Object extra;   // 附加参数，随着Message一起流转
    public int priority;

    public int pendingCount;   // 分发标识, 看有多少个注册了的listener还没有处理这个消息

    public PooledMessage(MessageType type, Object data, int priority, Object extra){
        this.type = type;
        this.data = data;
        this.priority = priority;
        this.extra=extra;
    }

    public void reset(){
        type = MessageType.NONE;
        data = null;
        priority = 1;
        extra=null;
    }

    public void recycle() {
        // Once 15 messages are pooled, further recycled instances are dropped without reset.
        if (pool.size() < 15) {
            reset();
            pool.add(this);
        }
    }

    private static ConcurrentLinkedQueue pool = new ConcurrentLinkedQueue();

    public static PooledMessage obtain(MessageType type, Object data, int priority,Object extra) {
        PooledMessage msg = (PooledMessage) pool.poll();
        if (msg != null) {
            msg.type = type;
            msg.data = data;
            msg.priority = priority;
            msg.extra = extra;
        } else {
            msg = new PooledMessage(type, data, priority,extra);
        }
        return msg;
    }
}
