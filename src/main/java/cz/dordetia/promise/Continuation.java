/*
 * Continuation bundles one downstream PromiseSource with the callbacks that feed it. It also holds
 * the executor that runs those callbacks. A null executor makes PromiseSource run them inline on
 * the thread that resolves or reports progress.
 */
package cz.dordetia.promise;

import java.util.concurrent.Executor;

public class Continuation<V, R> {

    final Executor executor;
    final PromiseSource<R> source;
    final OnComplete<V, R> onComplete;
    final OnException<R> onException;
    final OnProgress onProgress;

    public Continuation(Executor executor, PromiseSource<R> source, OnComplete<V, R> onComplete, OnException<R> onException, OnProgress onProgress) {
        this.executor = executor;
        this.source = source;
        this.onComplete = onComplete;
        this.onException = onException;
        this.onProgress = onProgress;
    }


}
