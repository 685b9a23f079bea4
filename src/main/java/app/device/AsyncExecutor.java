/*
 * Runs callables on one background thread and hands each result to a callback on the main thread.
 * execute queues a task that calls runAndPost there, which calls the callable and posts deliver
 * with its result to mainHandler. Because the executor has a single thread, tasks run one after
 * another in the order they were submitted.
 */
package app.device;

import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class AsyncExecutor {
    /**
     * With only one worker, a slow callable delays every task queued after it.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so callbacks run on the main thread whichever thread called
     * execute.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Runs on the worker thread and hands the result to the main thread.
    private static final void runAndPost(Callable callable, AsyncExecutor asyncExecutor, Function1 callback) {
        try {
            Object result = callable.call();
            asyncExecutor.mainHandler.post(() -> {
                deliver(callback, result);
            });
        } catch (Exception e) {
            e.printStackTrace();
            // A failure reaches the callback, on the main thread too, as a null result.
            asyncExecutor.mainHandler.post(() -> {
                deliver(callback, null);
            });
        }
    }

    private static final void deliver(Function1 callback, Object result) {
        callback.invoke(result);
    }

    public final void execute(Callable callable, Function1 callback) {
        Intrinsics.checkNotNullParameter(callable, "callable");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // Returns at once; the callable runs later on the worker thread.
        this.executor.execute(() -> {
            runAndPost(callable, this, callback);
        });
    }
}
