/*
 * Runs BaseService under Robolectric with a worker whose processTask blocks on a latch and whose
 * stopServiceById logs each call and can refuse one. This checks that the service is stopped only
 * with the start id of its last request. Latches let the test wait for the worker thread without
 * polling. The log is a CopyOnWriteArrayList because the worker thread writes it while the test
 * thread reads it.
 */
package net.seldatro.android.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BaseServiceTest {

    /** A service whose worker blocks on its first request until released, and logs its work. */
    public static class LoggingService extends BaseService {
        final List<String> log = new CopyOnWriteArrayList<>();
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch stopped = new CountDownLatch(1);
        final CountDownLatch refused = new CountDownLatch(1);
        /** Start id whose stop is refused, as Android does when a newer start id exists. */
        volatile int refuseStopOf = -1;

        @Override
        protected TaskWorker createWorker() {
            return new TaskWorker(getApplicationContext()) {
                @Override
                protected void processTask(Task task) {
                    try {
                        // Waits at most five seconds and then goes on even if not released, so a
                        // test that forgets to release does not hang.
                        release.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                    log.add("task " + task.intent.getAction() + "#" + task.startId);
                }

                @Override
                protected boolean stopServiceById(int startId) {
                    log.add("stop #" + startId);
                    // Returning false plays Android refusing the stop; the worker must then wait
                    // for the next request rather than finish.
                    if (startId == refuseStopOf) {
                        refused.countDown();
                        return false;
                    }
                    stopped.countDown();
                    // An accepted stop goes on to the real stopSelfResult.
                    return stopSelfResult(startId);
                }
            };
        }
    }

    @Test
    public void stopsAfterItsLastRequestOnly() throws Exception {
        LoggingService service = Robolectric.setupService(LoggingService.class);
        service.onStartCommand(new Intent("A"), 0, 1);
        service.onStartCommand(new Intent("B"), 0, 2);
        // Nothing stops while the first request is still being handled.
        Thread.sleep(100);
        // An empty log shows that neither task finished and no stop was asked while the worker was
        // blocked.
        assertTrue(service.log.isEmpty());

        service.release.countDown();
        assertTrue(service.stopped.await(5, TimeUnit.SECONDS));
        // Both tasks run in order on the one worker, and only id 2, the last one, is asked to
        // stop; id 1 never is.
        assertEquals(List.of("task A#1", "task B#2", "stop #2"), service.log);
    }

    @Test
    public void refusedStopWaitsForTheNewerRequest() throws Exception {
        LoggingService service = Robolectric.setupService(LoggingService.class);
        service.refuseStopOf = 1;
        service.release.countDown();
        service.onStartCommand(new Intent("A"), 0, 1);
        // The worker tries to stop with id 1, is refused and must wait for the next request.
        assertTrue(service.refused.await(5, TimeUnit.SECONDS));
        // Gives the worker time to act on the refusal before the newer request arrives.
        Thread.sleep(100);
        service.onStartCommand(new Intent("B"), 0, 2);
        assertTrue(service.stopped.await(5, TimeUnit.SECONDS));
        // The refused stop of id 1 comes before task B, and B's own id 2 then stops the service.
        assertEquals(List.of("task A#1", "stop #1", "task B#2", "stop #2"), service.log);
    }
}
