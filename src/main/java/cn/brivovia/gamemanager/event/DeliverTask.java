/*
 * Runs one delivery on the UI thread: it calls the listener and logs any Exception. It then
 * decrements the message's shared pendingCount under the message lock and recycles the message
 * when the count reaches zero.
 */
package cn.brivovia.gamemanager.event;

class DeliverTask implements Runnable {
	final MessagePump pump;
	final MessageListener listener;
	final PooledMessage message;

	DeliverTask(MessagePump pump, MessageListener listener, PooledMessage message){
		this.pump = pump;
		this.listener = listener;
		this.message = message;
	}

	@Override
	public void run() {
		try {
			listener.onMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
		synchronized (message) {
			if (--message.pendingCount == 0) {
				message.recycle();
			}
		}
	}
}
