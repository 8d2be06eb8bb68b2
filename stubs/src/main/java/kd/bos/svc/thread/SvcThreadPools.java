// Stand-in for the host platform: the service thread pools, one per task type; a task runs with the request context of the caller (or the one given).
package kd.bos.svc.thread;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class SvcThreadPools {
    /** Threads per task type: enough for several imports, each a producer and a consumer running together. */
    private static final int THREADS = 16;
    private static final Map<SvcTaskType, ThreadPool> POOLS = new EnumMap<>(SvcTaskType.class);

    public static Future<?> submit(Runnable task, SvcTaskType type) {
        return submit(task, type, RequestContext.get());
    }

    public static <T> Future<T> submit(Callable<T> task, SvcTaskType type) {
        return submit(task, type, RequestContext.get());
    }

    public static Future<?> submit(Runnable task, SvcTaskType type, RequestContext context) {
        return pool(type).submit(Executors.callable(task), context);
    }

    public static <T> Future<T> submit(Callable<T> task, SvcTaskType type, RequestContext context) {
        return pool(type).submit(task, context);
    }

    private static synchronized ThreadPool pool(SvcTaskType type) {
        return POOLS.computeIfAbsent(type, t -> ThreadPools.newCachedThreadPool("svc-" + t.name().toLowerCase(), THREADS, THREADS));
    }
}
