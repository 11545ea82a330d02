/*
 * Splits a list of items among a fixed number of daemon threads and runs a listener's onWork on
 * each item. Non-null results go to onStoreInDb in batches of ten, plus a final batch. A static
 * start method builds one WorkRunner per thread, and each constructor removes its share from the
 * front of the caller's list, so the list is consumed as threads are set up. The starter holds the
 * semaphores lock while launching, waits until each started worker has set its flag, then joins
 * them. The static threads and semaphores arrays are replaced on each start call.
 */
package org.welvovan.common.thread;

import java.util.ArrayList;
import java.util.List;

public class WorkRunner implements Runnable
{
    /**
     * Pause after each item. Every worker reads it on each iteration, so changing it affects
     * threads already running.
     */
    public static long SleepTime = 10;//10ms

    List<Object> workList = new ArrayList();

    /**
     * Per-runner counters: i counts items handled, added and error split them by onWork result,
     * and nNew and nOld hold the current and previous progress percent.
     */
    int i = 0, added = 0, error = 0, nNew = 0, nOld = 0;
    OnWorkForWorkerRunner onWorkListener;

    /**
     * Index of the entry in the static semaphores array that this runner flags when it starts.
     */
    final int threadNum;

    /**
     * Takes at most count items from the front of list, removing them. With fewer left it takes
     * what remains, and with none it gets an empty work list.
     */
    public WorkRunner(int threadNum, OnWorkForWorkerRunner workListener, List<?> list, int count)
    {
        super();
        this.onWorkListener = workListener;
        this.threadNum = threadNum;
        int size = list.size();
        for (int i = 0; i < size && i < count; i++) {
            workList.add(list.remove(0));
        }
    }
    //===================================================================================

    @Override
    public void run()
    {
        // The starter holds this lock until it calls wait, so this block cannot run before the
        // starter is waiting. The notify then wakes the starter to recheck all flags.
        synchronized (semaphores) {
            semaphores[threadNum].set = true;
            semaphores.notify();
        }

        ArrayList<Object> itemsToDb = new ArrayList();
        int max = workList.size();

        println("thread N" + threadNum + ": "
                + max);

        // An empty work list skips the loop, so max is never zero where it divides.
        while (workList.size() > 0) {
            Object o = onWorkListener.onWork(workList.remove(0));
            // A null result counts as an error and is not stored.
            if (o != null) {
                itemsToDb.add(o);
                added++;
            } else {
                error++;
            }

            i++;
            // Integer percent: with max 25, i 5 gives 20 and prints, while i 3 gives 12 and is
            // skipped. Comparing with nOld stops repeats when several items round to the same
            // multiple of ten.
            nNew = i * 100 / max;
            if (nNew != nOld && nNew % 10 == 0) {
                println("thread N" + threadNum + ": " + nNew + "% ("+i+"/"+max+")");
            }
            nOld = nNew;

            // Flushes every ten results. The same list is cleared right after the call, so a
            // listener that keeps it sees it emptied.
            if (itemsToDb.size() >= 10) {
                // Record to DB Part
                onWorkListener.onStoreInDb(itemsToDb);
                itemsToDb.clear();
            }

            // An interrupt is printed and the loop goes on with the next item.
            try {
                Thread.sleep(SleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Record to DB Part
        onWorkListener.onStoreInDb(itemsToDb);
    }

    /**
     * When true, println prints nothing.
     */
    public static boolean SilenceMode = false;

    // **************************
    // * STATIC MEMBERS
    // **************************
    protected static Thread threads[];
    protected static Semaphore semaphores[];

    /**
     * Start flag for one worker, written by that worker and read by the starter, both under the
     * semaphores lock.
     */
    private static class Semaphore
    {
        public boolean set = false;
    }

    /**
     * Callbacks run on the worker threads: onWork maps one item to a result, with null meaning
     * failure, and onStoreInDb gets each batch; its return value is ignored here.
     */
    public interface OnWorkForWorkerRunner
    {
        public Object onWork(Object o);

        public boolean onStoreInDb(ArrayList<Object> items);
    }
    //=============================================================================================

    public static void startAllIsolationWorks(int THREADS,
            OnWorkForWorkerRunner workRunner, List<?> list)
    {
        // All threads share the one given listener, so its methods are called from several threads
        // at once.
        semaphores = new Semaphore[THREADS];
        threads = new Thread[THREADS];

        for (int i = 0; i < THREADS; i++)
            semaphores[i] = new Semaphore();

        // Share per thread, one more than the even split so the remainder fits: 25 items on 4
        // threads gives 7, so the threads take 7, 7, 7 and 4.
        final int count = ((list.size() / THREADS) + 1);

        println("Starting "
                + THREADS + " threads...");
        synchronized (WorkRunner.class) {
            synchronized (semaphores) {
                for (int i = 0; i < THREADS; i++)
                {
                    final WorkRunner mainThread = new WorkRunner(i, workRunner, list, count);

                    threads[i] = new Thread(mainThread, "Thread N" + i);
                    threads[i].setDaemon(true);
                    threads[i].start();
                }

                println("Waiting for simultaneous start...");
                boolean isAllStarted = false;
                // Loops because wait can return after a single worker's notify or spuriously; it
                // stops only once every flag is set.
                while (!isAllStarted) {
                    try {
                        semaphores.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    isAllStarted = true;
                    for (int i = 0; i < THREADS; i++) {
                        if (!semaphores[i].set) {
                            isAllStarted = false;
                            break;
                        }
                    }
                }
            }
        }

        println("Waiting for threads to finish execution...");
        for (int i = 0; i < THREADS; i++) {
            try {
                // An interrupt while joining skips the remaining joins and returns without the
                // finished message.
                threads[i].join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }

        println("Work finished successfully.");
    }
    //=============================================================================================

    public static void startAllWorks(int THREADS,
            Class<? extends OnWorkForWorkerRunner> workerClass, List<?> list)
    {
        // Same flow as startAllIsolationWorks, but each thread gets its own listener made with the
        // class's no-argument constructor.
        semaphores = new Semaphore[THREADS];
        threads = new Thread[THREADS];

        for (int i = 0; i < THREADS; i++) {
            semaphores[i] = new Semaphore();
        }

        final int count = ((list.size() / THREADS) + 1);

        println("Starting "
                + THREADS + " threads...");
        synchronized (WorkRunner.class) {
            synchronized (semaphores) {
                for (int i = 0; i < THREADS; i++) {
                    try {
                        final WorkRunner mainThread = new WorkRunner(i, workerClass.newInstance(),
                                list, count);
                        threads[i] = new Thread(mainThread, "Thread N" + i);
                        threads[i].setDaemon(true);
                        threads[i].start();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                        // Stops creating threads and shrinks THREADS so the wait and join loops
                        // cover only threads that started; items not yet taken stay in the list.
                        THREADS = i;
                        break;
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        THREADS = i;
                        break;
                    }
                }

                println("Waiting for simultaneous start...");
                // With no thread started there is nothing to wait for, so the wait is skipped.
                boolean isAllStarted = THREADS == 0;
                while (!isAllStarted) {
                    try {
                        semaphores.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    isAllStarted = true;
                    for (int i = 0; i < THREADS; i++) {
                        if (!semaphores[i].set) {
                            isAllStarted = false;
                            break;
                        }
                    }
                }
            }
        }

        println("Waiting for threads to finish execution...");
        for (int i = 0; i < THREADS; i++) {
            try {
                threads[i].join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }

        println("Work finished successfully.");
    }

    static void println(String s)
    {
        if (!SilenceMode)
            System.out.println(s);
    }
}
