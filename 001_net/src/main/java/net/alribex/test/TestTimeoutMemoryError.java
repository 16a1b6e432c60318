/*
 * Submits 20 tasks in turn to a single-thread executor, each one growing a string without end, and
 * waits at most 500 ms for each. Every wait is timed under "timeInLoop" with a TrackerNumber, and
 * the totals are printed at the end. On timeout the executor is shut down, the future is
 * cancelled, and a new executor replaces it so the next call still has a thread. An
 * OutOfMemoryError is reported both inside the worker and on the waiting thread.
 */
package net.alribex.test;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.alribex.utils.TrackerNumber;

public class TestTimeoutMemoryError {

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Milliseconds passed to Future.get for each task.
     */
    int timeout = 500;
    
    TrackerNumber tracker = new TrackerNumber();
    
    public void doLoop(int i) {

            System.out.println("In loop: " + i);
            String str = "a";
            // Grows the string until memory runs out or the thread is stopped
            while (true) {
                str = str + "aaaaaaaaaaaa";
            }
        
        
    }

    public void callWithTimeout(final int i) {

        // Lets the anonymous Callable call doLoop on this instance.
        final TestTimeoutMemoryError ttme = this;

        Callable<Void> loopCallable = new Callable() {

            @Override
            public Void call() throws Exception {
                try {
                    ttme.doLoop(i);
                } catch (OutOfMemoryError ex) {
                    System.out.println("OOME!!!!");
                }
                return null;
            }
        };

        Future f = executor.submit(loopCallable);
        try {
            tracker.startTrackerMilis("timeInLoop");
            f.get(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Logger.getLogger(TestTimeoutMemoryError.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ExecutionException ex) {
            Logger.getLogger(TestTimeoutMemoryError.class.getName()).log(Level.SEVERE, null, ex);
        } catch (OutOfMemoryError ex) {
            System.out.println("OOME!!!!");
        }catch (TimeoutException ex) {
            System.out.println("TIMEDOUT");
            // Interrupts the running worker. The returned list holds tasks that never started,
            // normally none, since each call submits one task and then waits.
            List<Runnable> shutdownNow = executor.shutdownNow();
            System.out.println("shutdownNow: " + shutdownNow);
            boolean cancel = f.cancel(true);
            System.out.println("cancel: " + cancel);
            // A shut-down executor rejects new submissions, so the next callWithTimeout needs a
            // fresh one.
            executor = Executors.newSingleThreadExecutor();
        } finally {
            // Runs on every outcome, so each wait is timed whether it finished, failed or timed
            // out.
            tracker.endTrackerMilis("timeInLoop");
        }
        

    }

    public void outTracker(){
        tracker.outProgressAll();
    }

    public void destroy() {
        System.out.println("Destroying executor.");
        // Interrupts the task still running, if any, so main can end.
        executor.shutdownNow();
            
    }

    public static void main(String[] args) {

        TestTimeoutMemoryError tt = new TestTimeoutMemoryError();

        for (int i = 0; i < 20; i++) {
            tt.callWithTimeout(i);
        }

        tt.outTracker();
        tt.destroy();
    }
}
