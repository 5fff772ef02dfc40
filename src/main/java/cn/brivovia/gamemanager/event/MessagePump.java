/*
 * Runs a low-priority background thread that takes posted messages from a priority queue and fans
 * each out to the listeners registered for its type, delivering on the UI thread through
 * DeliverTask. Listeners are held as weak references in one list per MessageType ordinal;
 * register, unregister and the dispatch walk all synchronize on the pump. Each message's
 * pendingCount starts at the listener count and drops once per delivery or cleared reference, so
 * the last one returns the message to the pool. Posting DESTROY_MESSAGE_PUMP ends the loop.
 */
package cn.brivovia.gamemanager.event;

import cn.brivovia.gamemanager.util.ThreadUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

public class MessagePump extends Thread{

    /**
     * Ordered by MessageComparator, so lower priority numbers are taken first; 100 is only the
     * initial capacity.
     */
    private PriorityBlockingQueue queue = new PriorityBlockingQueue(100, new MessageComparator(this));

    /**
     * One slot per MessageType ordinal, filled lazily with a list of WeakReference to listeners.
     */
    private List listeners = new ArrayList(Collections.nCopies(MessageType.values().length, null));

    /**
     * The thread starts as soon as the pump is constructed, so posts never wait for a separate
     * start call.
     */
    public MessagePump() {
        start();
    }

    @Override
    public void run() {
        Thread.currentThread().setPriority(MIN_PRIORITY);
        dispatchLoop();
    }

    public synchronized void register(MessageType type, final MessageListener listener) {
        List list = (List) listeners.get(type.ordinal());
        if (null == list) {
            list = new ArrayList();
            listeners.set(type.ordinal(), list);
        }

        // Registering the same listener instance twice for one type is ignored.
        if (indexOfListener(listener, list) == -1) {
            list.add(new WeakReference(listener));
        }
    }

    private int indexOfListener(MessageListener listener, List list) {
        try {
            for (int i = 0; i < list.size(); i++) {
                // Matches by identity; a cleared reference never matches a non-null listener.
                if (((WeakReference) list.get(i)).get() == listener) {
                    return i;
                }
            }
        } catch (Exception e) {}
        return -1;
    }

    public synchronized void unregister(MessageType type, final MessageListener listener) {
        List list = (List) listeners.get(type.ordinal());
        if (null != list) {
            int index = indexOfListener(listener, list);
            if (index != -1) {
                list.remove(index);
            }
        }
    }

    public synchronized void unregisterAll(final MessageListener listener) {
        MessageType[] types = MessageType.values();
        for (int i = 0; i < types.length; i++) {
            unregister(types[i], listener);
        }
    }

    /**
     * 发送消息，自动维护message对象，不建议重用
     * @param type
     * @param data
     */
    public void post(MessageType type, Object data) {
        // Uses the default priority 1 and no extra.
        queue.put(PooledMessage.obtain(type, data, 1, null));
    }

    public void post(MessageType type, Object data, int priority) {
        queue.put(PooledMessage.obtain(type, data, priority, null));
    }
    
    public void post(MessageType type, Object data, int priority,Object extra) {
        queue.put(PooledMessage.obtain(type, data, priority,extra));
    }

    private void dispatchLoop() {
        while (true) {
            try {

                PooledMessage msg = (PooledMessage) queue.take();
                // The destroy message ends the thread and is not recycled.
                if (msg.type == MessageType.DESTROY_MESSAGE_PUMP) {
                    break;
                }

                // The walk holds the lock that register and unregister take.
                synchronized (this) {
                    List list = (List) listeners.get(msg.type.ordinal());
                    // With no listeners for the type, the message goes straight back to the pool.
                    if (list == null || list.size() <= 0) {
                        msg.recycle();
                        continue;
                    }

                    // Set before any delivery is queued, so a DeliverTask that finishes early
                    // cannot bring the count to zero while later deliveries are still being
                    // posted.
                    msg.pendingCount = list.size();
                    for (int i = 0; i < list.size(); i++) {
                        MessageListener listener = (MessageListener) ((WeakReference) list.get(i)).get();
                        if (listener == null) {
                            // A collected listener is removed in place and the index stepped back.
                            // Its share of pendingCount is released here, since no DeliverTask
                            // will run for it.
                            list.remove(i);
                            i--;
                            synchronized (msg) {
                                if (--msg.pendingCount == 0) {
                                    msg.recycle();
                                }
                            }
                        } else {
                            ThreadUtil.runOnUiThread(new DeliverTask(this, listener, msg));
                        
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
