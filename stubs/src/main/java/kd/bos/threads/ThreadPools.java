// Stand-in for the host platform: makes thread pools.
package kd.bos.threads;

public class ThreadPools {

    /** A pool that runs up to maxThreads tasks at once (threads start as tasks come; coreThreads is the least it is made for). */
    public static ThreadPool newCachedThreadPool(String name, int coreThreads, int maxThreads) {
        return new ThreadPool(name, Math.max(coreThreads, maxThreads));
    }
}
