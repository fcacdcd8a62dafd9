/*
 * Promise is the consumer-facing handle over a PromiseSource, which holds its state. Each factory
 * builds a PromiseInit and passes it to the constructor. The constructor runs that init at once
 * with the new source. Chaining with then creates a second promise whose init registers a
 * Continuation on this promise's source. The continuation links both sources, so the new promise
 * settles after this one settles and its callbacks run. Work-based factories only schedule the job
 * on the shared pool, so construction returns before the result exists.
 */
package cz.dordetia.promise;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Promise<V> {

    /**
     * Shared by both work factories, which run their jobs on this pool rather than on the caller's
     * thread.
     */
    static Executor executor = Executors.newCachedThreadPool();

    private final String promiseName;
    private final PromiseSource<V> promiseSource;

    ////
    // Constructor
    //

    protected Promise(String promiseName, PromiseInit<V> init) {
        this.promiseName = promiseName;
        this.promiseSource = new PromiseSource<V>(promiseName);
        try {
            init.init(promiseSource);
        } catch (Exception e) {
            promiseSource.exception(e);
        }
    }


    ////
    // Factory
    //

    public static <V> Promise<V> create(PromiseInit<V> init) {
        return new Promise<V>("normal", init);
    }

    public static <V> Promise<V> work(final PromiseInit<V> init) {
        // The outer init only submits a task and returns, leaving the source unresolved until the
        // pool thread calls the caller's init.
        return new Promise<V>("work", new PromiseInit<V>() {
            @Override
            public void init(final PromiseSource<V> source) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // As in the constructor, a runtime exception from init rejects the promise.
                        try {
                            init.init(source);
                        } catch (Exception e) {
                            source.exception(e);
                        }
                    }
                });
            }
        });
    }

    public static <V> Promise<V> work(final Callable<V> work) {
        return new Promise<V>("work", new PromiseInit<V>() {
            @Override
            public void init(final PromiseSource<V> source) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Any exception from the callable, checked or not, rejects the promise
                            // instead of escaping into the pool thread.
                            V result = work.call();
                            source.complete(result);
                        } catch (Exception e) {
                            source.exception(e);
                        }
                    }
                });
            }
        });
    }

    public static <V> Promise<V> as(final V value) {
        // The name embeds the value's string form, so as(5) prints as Promise[as(5)] and a null
        // value as Promise[as(null)].
        return new Promise<V>("as(" + value + ")", new PromiseInit<V>() {
            @Override
            public void init(PromiseSource<V> source) {
                source.complete(value);
            }
        });
    }

    ////
    // then
    //

    public <R> Promise<R> then(OnComplete<V, R> onComplete) {
        return then(null, onComplete, null, null);
    }

    public <R> Promise<R> then(OnComplete<V, R> onComplete, OnException<R> onException) {
        return then(null, onComplete, onException, null);
    }

    public <R> Promise<R> then(OnComplete<V, R> onComplete, OnException<R> onException, OnProgress onProgress) {
        return then(null, onComplete, onException, onProgress);
    }

    public <R> Promise<R> then(Executor executor, OnComplete<V, R> onComplete) {
        return then(executor, onComplete, null, null);
    }

    public <R> Promise<R> then(Executor executor, OnComplete<V, R> onComplete, OnException<R> onException) {
        return then(executor, onComplete, onException, null);
    }

    /**
     * All other overloads delegate here, passing null for omitted callbacks and executor. A null
     * executor runs callbacks on whatever thread settles this promise. Because registration
     * happens inside the new promise's init, an already resolved promise runs the continuation
     * during this call.
     */
    public <R> Promise<R> then(final Executor executor, final OnComplete<V, R> onComplete, final OnException<R> onException, final OnProgress onProgress) {
        // Captured so the anonymous init can reach this promise's private source rather than the
        // new promise's.
        final Promise<V> promise = this;
        return new Promise<R>("then", new PromiseInit<R>() {
            @Override
            public void init(final PromiseSource<R> source) {
                promise.promiseSource.addContinuation(new Continuation<V, R>(executor, source, onComplete, onException, onProgress));
            }
        });
    }

    ////
    // util
    //

    @Override
    public String toString() {
        return "Promise[" + promiseName + "]";
    }

}
