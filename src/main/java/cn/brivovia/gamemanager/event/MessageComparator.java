/*
 * Orders PooledMessages in MessagePump's queue so that a lower priority number comes first. Any
 * other pair, equal priorities included, compares as 1, placing m1 after m2.
 */
package cn.brivovia.gamemanager.event;

import java.util.Comparator;

class MessageComparator implements Comparator{

	final MessagePump pump;

	MessageComparator(MessagePump pump) {
		this.pump = pump;
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareMessages((PooledMessage)o1, (PooledMessage)o2);
	}

	public int compareMessages(PooledMessage m1, PooledMessage m2) {
		int result = 1;
		if (m1.priority < m2.priority) {
			result = -1;
		} else if (m1.priority > m2.priority) {
		}
		return result;
	}
}
