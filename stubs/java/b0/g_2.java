// Stand-in for the HTTP request library's request queue: worker threads run the requests, and
// the listener hears of each on the main looper.
package b0;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import network.HttpRequest;

public class g_2 {

    private final ThreadPoolExecutor workers;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Added and not yet taken by a worker. */
    private final AtomicInteger unstarted = new AtomicInteger();
    /** Taken by a worker and not yet answered (counted down just before the finish callback). */
    private final AtomicInteger unfinished = new AtomicInteger();
    private volatile boolean stopped = false;

    public g_2(int threads) {
        workers = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), runnable -> {
                    Thread thread = new Thread(runnable, "http-queue");
                    thread.setDaemon(true);
                    return thread;
                });
        workers.allowCoreThreadTimeOut(true);
    }

    /**
     * Adds a request; once the queue is stopped, added requests are dropped.
     */
    public <T> void a(final int what, final HttpRequest<T> request, final c_2<T> listener) {
        if (stopped) {
            return;
        }
        unstarted.incrementAndGet();
        workers.execute(new Runnable() {
            @Override
            public void run() {
                unfinished.incrementAndGet();
                unstarted.decrementAndGet();
                mainHandler.post(() -> listener.b(what));
                @SuppressWarnings("unchecked")
                final T body = (T) request.execute();
                final h_2<T> response = new h_2<>(body);
                mainHandler.post(() -> {
                    try {
                        if (body != null) {
                            listener.a(what, response);
                        } else {
                            listener.b(what, response);
                        }
                    } finally {
                        unfinished.decrementAndGet();
                        listener.a(what);
                    }
                });
            }
        });
    }

    /**
     * Stops the queue: requests not yet started are dropped; running ones still finish and call
     * back.
     */
    public void a() {
        stopped = true;
        List<Runnable> dropped = new ArrayList<>();
        workers.getQueue().drainTo(dropped);
        unstarted.addAndGet(-dropped.size());
        workers.shutdown();
    }

    /**
     * Requests started and not yet finished.
     */
    public int d() {
        return unfinished.get();
    }

    /**
     * Requests added and not yet started.
     */
    public int e() {
        return unstarted.get();
    }
}
