// Stand-in for the host platform: a pool of daemon threads that run tasks with the request context of the caller.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Up to a fixed number of tasks run at once, the rest wait in turn; idle threads end after a minute. */
public class ThreadPool {
    private static final Log log = LogFactory.getLog(ThreadPool.class);

    private final String name;
    private final ThreadPoolExecutor executor;

    ThreadPool(String name, int threads) {
        this.name = name;
        AtomicInteger count = new AtomicInteger();
        this.executor = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        executor.allowCoreThreadTimeOut(true);
    }

    /** Runs the task on a thread of the pool with a copy, taken now, of the context (null: the caller's); a failure is logged and kept in the future. */
    public <T> Future<T> submit(Callable<T> task, RequestContext context) {
        // copyAndSet is the context's only copy: take one, then give the calling thread its own back
        RequestContext current = RequestContext.get();
        RequestContext caller = RequestContext.copyAndSet(context == null ? current : context);
        RequestContext.set(current);
        return executor.submit(() -> {
            RequestContext.copyAndSet(caller);
            try {
                return task.call();
            } catch (Throwable e) {
                log.error("A task of the thread pool " + name + " failed", e);
                throw e;
            } finally {
                RequestContext.set(null);
            }
        });
    }
}
