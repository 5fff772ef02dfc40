/*
 * Tests MessagePump's dispatch through a subclass whose thread blocks on a latch, so posted
 * messages queue up and are then handled in priority order rather than arrival order. A Recorder
 * listener keeps each message's data and the thread it ran on, and deliver idles the main looper
 * until enough messages arrive or 5 s pass. The tests cover priority order, delivery on the main
 * thread, a listener registered twice getting a message once, and unregisterAll removing a
 * listener from every type.
 */
package cn.brivovia.gamemanager.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The event bus: messages reach the listeners registered for their type, on the main thread, lowest priority value first. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessagePumpTest {

    /** A pump whose dispatch thread waits until the test lets it go, so messages queue up first. */
    static class HeldPump extends MessagePump {
        // static, set before each pump: the constructor starts the thread before an instance field is set
        static CountDownLatch release;

        /**
         * If interrupted while waiting, run returns without ever dispatching.
         */
        @Override
        public void run() {
            try {
                release.await();
            } catch (InterruptedException e) {
                return;
            }
            // Once released, the pump's normal loop handles everything queued so far.
            super.run();
        }
    }

    /**
     * Plain ArrayLists suffice because deliveries run on the main looper thread, which under
     * Robolectric is the test's own thread.
     */
    static class Recorder implements MessageListener {
        final List<Object> data = new ArrayList<Object>();
        final List<Thread> threads = new ArrayList<Thread>();

        public void onMessage(PooledMessage message) {
            data.add(message.data);
            threads.add(Thread.currentThread());
        }
    }

    /**
     * Each round sleeps to let the pump thread hand messages over, then idles the main looper to
     * run them; after 5 s it stops and leaves the failure to the assertions.
     */
    private static void deliver(Recorder recorder, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (recorder.data.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void deliversQueuedMessagesByPriorityOnTheMainThread() throws Exception {
        HeldPump.release = new CountDownLatch(1);
        HeldPump pump = new HeldPump();
        Recorder recorder = new Recorder();
        pump.register(MessageType.SWITCH_PAGE, recorder);
        // Posted as low, high, middle with priorities 3, 1, 2, and expected as high, middle, low,
        // so the lowest value goes first.
        pump.post(MessageType.SWITCH_PAGE, "low", 3);
        pump.post(MessageType.SWITCH_PAGE, "high", 1);
        pump.post(MessageType.SWITCH_PAGE, "middle", 2);

        HeldPump.release.countDown();
        deliver(recorder, 3);

        assertEquals(java.util.Arrays.asList("high", "middle", "low"), recorder.data);
        for (Thread thread : recorder.threads) {
            assertSame(Looper.getMainLooper().getThread(), thread);
        }
    }

    @Test
    public void onlyListenersOfTheTypeStillRegisteredGetIt() throws Exception {
        HeldPump.release = new CountDownLatch(1);
        HeldPump pump = new HeldPump();
        Recorder pages = new Recorder();
        Recorder other = new Recorder();
        Recorder gone = new Recorder();
        pump.register(MessageType.SWITCH_PAGE, pages);
        // Registered twice, yet only one "page" is expected, so a repeat registration must not
        // double the delivery.
        pump.register(MessageType.SWITCH_PAGE, pages);
        pump.register(MessageType.POP_PAGE, other);
        pump.register(MessageType.SWITCH_PAGE, gone);
        pump.register(MessageType.POP_PAGE, gone);
        pump.unregisterAll(gone);
        // The fourth argument goes with the message, but the recorder keeps only its data, "page".
        pump.post(MessageType.SWITCH_PAGE, "page", 1, "tab");

        HeldPump.release.countDown();
        deliver(pages, 1);
        // After the first delivery, the extra wait and idle give any duplicate or wrongly routed
        // delivery time to show up before the checks.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(java.util.Collections.singletonList("page"), pages.data);
        assertTrue(other.data.isEmpty());
        assertTrue(gone.data.isEmpty());
    }
}
