/*
 * PromiseSource is the mutable state behind a Promise. It moves from INIT to DONE with a result,
 * or to EXCEPTION with a cause. While still INIT it may record the latest progress. Every
 * resolving method and addContinuation is synchronized on the source. Each state change dispatches
 * the stored state to each registered Continuation. The continuation's callbacks then drive the
 * downstream source of the chained promise. A continuation added after resolution is run
 * immediately. One added during INIT also receives the last progress already reported.
 */
package cz.dordetia.promise;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class PromiseSource<V> implements ProgressListener {


    ////
    // currentThread

    private static final Executor currentThread = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };


    ////
    // fields
    //

    enum PromiseState {INIT, DONE, EXCEPTION, CANCELED}

    /**
     * CANCELED is never assigned in this class; resolution only proceeds from INIT.
     */
    private PromiseState state = PromiseState.INIT;
    private V result;
    private Exception exception;
    private Progress progress;

    /**
     * Holds continuations waiting for resolution; progress dispatches keep them, while a final
     * dispatch replaces the list.
     */
    private List<Continuation<V, ?>> continuations = new ArrayList<Continuation<V, ?>>();

    private final String promiseName;


    ////
    // constructor
    //

    public PromiseSource(String promiseName) {
        this.promiseName = promiseName;
    }


    ////
    // resolve
    //

    public synchronized void complete(V value) {
        // A second resolution throws rather than being ignored; this also applies when work races
        // with an explicit complete.
        if (state == PromiseState.DONE || state == PromiseState.EXCEPTION) throw new IllegalStateException("Promise is already resolved.");
        if (state == PromiseState.INIT) {
            setState(PromiseState.DONE, value, null, null);
            execContinuations();
        }
    }

    public synchronized void exception(Exception exception) {
        if (exception == null) throw new NullPointerException("exception");
        if (state == PromiseState.DONE || state == PromiseState.EXCEPTION) throw new IllegalStateException("Promise is already resolved.");
        if (state == PromiseState.INIT) {
            setState(PromiseState.EXCEPTION, null, exception, null);
            execContinuations();
        }
    }

    @Override
    public synchronized void progress(Progress progress) {
        if (progress == null) throw new NullPointerException("progress");
        if (state == PromiseState.DONE || state == PromiseState.EXCEPTION) throw new IllegalStateException("Promise is already resolved.");
        if (state == PromiseState.INIT) {
            // Progress keeps the state at INIT, replacing any previous progress so that only the
            // most recent one is replayed to late subscribers.
            setState(PromiseState.INIT, null, null, progress);
            execContinuations();
        }
    }

    /**
     * Each call overwrites all four fields, so resolving clears progress to null;
     * execContinuations relies on that to tell a final dispatch from a progress dispatch.
     */
    private void setState(PromiseState state, V result, Exception exception, Progress progress) {
        this.state = state;
        this.result = result;
        this.exception = exception;
        this.progress = progress;
    }


    ////
    // continuations
    //

    synchronized void addContinuation(Continuation<V, ?> continuation) {
        // After resolution nothing is stored; the continuation runs right away against the final
        // result or exception.
        if (state == PromiseState.DONE || state == PromiseState.EXCEPTION) execOneContinuation(continuation, state, result, exception, progress);
        else {
            continuations.add(continuation);
            if (state == PromiseState.INIT) {
                // Replays the last progress report so a subscriber added mid-work still sees the
                // current state.
                if (progress != null) execOneContinuation(continuation, state, result, exception, progress);
            }
        }
    }

    private void execContinuations() {
        List<Continuation<V, ?>> conts = continuations;
        // A non-null progress means a progress dispatch, so the list is kept for the final result.
        // After DONE or EXCEPTION, progress is null and the list is dropped.
        if (progress == null) continuations = new ArrayList<Continuation<V, ?>>();
        for (Continuation<V, ?> continuation : conts) execOneContinuation(continuation, state, result, exception, progress);
    }

    /**
     * Static, with the state passed in, so the runnable uses the snapshot taken under the lock
     * even when it runs later on another executor.
     */
    private static <V, R> void execOneContinuation(final Continuation<V, R> continuation, final PromiseState state, final V result, final Exception exception, final Progress progress) {
        final Executor executor;
        if (continuation.executor != null) executor = continuation.executor;
        else executor = currentThread;
        
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final PromiseSource<R> source = continuation.source;

                if (state == PromiseState.DONE) {
                    OnComplete<V, R> onComplete = continuation.onComplete;
                    Promise<R> promise;
                    // The callback returns a promise, so the downstream source settles only when
                    // that promise does, letting callbacks start more asynchronous work.
                    if (onComplete != null) {
                        try {
                            promise = onComplete.onComplete(result);
                        } catch (Exception e) {
                            source.exception(e);
                            // After a rejection the source is already settled, so null skips
                            // chaining to avoid resolving it twice.
                            promise = null;
                        }
                    } else promise = (Promise<R>) Promise.as(result);
                    if (promise != null) promise.then(new OnComplete<R, Object>() {
                        @Override
                        public Promise<Object> onComplete(R value) throws Exception {
                            source.complete(value);
                            return null;
                        }
                    }, new OnException<Object>() {
                        @Override
                        public Object onException(Exception e) {
                            // The returned promise's rejection rejects the chained source too.
                            source.exception(e);
                            return null;
                        }
                    });
                } else if (state == PromiseState.EXCEPTION) {
                    OnException<R> onException = continuation.onException;
                    if (onException != null) {
                        try {
                            // A handler that returns normally recovers the chain: its value
                            // completes the downstream source instead of rejecting it.
                            R r = onException.onException(exception);
                            source.complete(r);
                        } catch (Exception e) {
                            source.exception(e);
                        }
                    } else source.exception(exception);
                } else if (state == PromiseState.INIT) {
                    OnProgress onProgress = continuation.onProgress;
                    // A progress handler consumes the update; without one, the update is forwarded
                    // to the chained source and reaches its own continuations.
                    if (onProgress != null) onProgress.onProgress(progress);
                    else source.progress(progress);
                } else throw new RuntimeException();
            }
        });
    }


    ////
    // util
    //

    @Override
    public String toString() {
        return "PromiseSource[" + promiseName + "]";
    }

}
