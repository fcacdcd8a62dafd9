/*
 * Exercises Promise from outside. work runs a task off the calling thread, and then chains
 * handlers whose returned promises feed the next step. Rejections skip success handlers until an
 * exception handler recovers, and progress reports flow to progress handlers and down the chain.
 * The helper outcome turns any promise into its final value or rejecting exception, and the app's
 * tests reuse it for MapMgr's promises.
 */
package cz.dordetia.promise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PromiseTest {

    /** waits for the promise: its value, or the exception that rejected it */
    public static Object outcome(Promise<?> promise) throws InterruptedException {
        // Capacity one is enough because a promise settles once; add would throw if a second
        // outcome ever arrived.
        BlockingQueue<Object> outcome = new ArrayBlockingQueue<Object>(1);
        promise.then(value -> {
            outcome.add(value);
            return null;
        }, exception -> outcome.add(exception));
        // Waits at most five seconds; a null from poll means neither handler ran, and the test
        // fails rather than hangs.
        Object result = outcome.poll(5, TimeUnit.SECONDS);
        if (result == null)
            fail("not resolved");
        return result;
    }

    @Test
    public void workRunsOffTheCallerAndThenChainsOnTheGivenExecutor() throws Exception {
        Thread caller = Thread.currentThread();
        ExecutorService ui = Executors.newSingleThreadExecutor(r -> new Thread(r, "ui"));
        // The first step returns the worker thread, and the second maps "not the caller" to 2
        // (else -1). The third runs on the single "ui" thread, so a passing chain yields "ui" + 2
        // = "ui2".
        Promise<String> chained = Promise.work(() -> Thread.currentThread())
                .then(worker -> Promise.as(worker != caller ? 2 : -1))
                .then(ui, twice -> Promise.as(Thread.currentThread().getName() + twice));
        assertEquals("ui2", outcome(chained));
        ui.shutdown();
    }

    @Test
    public void rejectionsRecoverInOnExceptionOrPassDownTheChain() throws Exception {
        IOException failure = new IOException("no map");
        Promise<Integer> failed = Promise.work(() -> {
            throw failure;
        });
        OnComplete<Integer, Integer> same = value -> Promise.as(value);
        // The exception handler's plain value 7 becomes the result, while the same rejection sent
        // through two success-only steps arrives unchanged, as the identical IOException.
        assertEquals(7, outcome(failed.then(same, exception -> 7)));
        assertSame(failure, outcome(failed.then(value -> Promise.as(value + 1)).then(value -> Promise.as(value * 2))));

        IllegalStateException thrown = new IllegalStateException("handler failed");
        // A success handler that throws rejects the chained promise with that very exception
        // instead of letting it escape.
        assertSame(thrown, outcome(Promise.as(1).then(value -> {
            throw thrown;
        })));
        // The cast picks the PromiseInit form of work, whose body receives a source; throwing
        // inside it must likewise reject.
        assertSame(thrown, outcome(Promise.work((PromiseInit<Integer>) source -> {
            throw thrown;
        })));
        // Returning an already rejected promise from a handler passes its rejection on down the
        // chain.
        assertSame(failure, outcome(Promise.as(1).then(value -> failed)));
    }

    @Test
    public void progressReachesHandlersPassesDownAndIsReplayedUntilCompletion() throws Exception {
        Holder<PromiseSource<Integer>> source = new Holder<PromiseSource<Integer>>(null);
        // create hands the source out only through the callback, so the holder keeps it for
        // reporting progress and completing later.
        Promise<Integer> promise = Promise.create(s -> source.value = s);
        List<Progress> direct = new ArrayList<Progress>(), passedDown = new ArrayList<Progress>(), late = new ArrayList<Progress>();
        // A typed null resolves the overload of then that also takes a progress handler, with no
        // completion or exception handler.
        OnComplete<Integer, Integer> none = null;
        promise.then(none, null, direct::add);
        promise.then(value -> Promise.as(value)).then(none, null, passedDown::add);

        // Progress from the source reaches both the direct handler and the one behind a then step,
        // in the same order.
        source.value.progress(Progress.value(0.5));
        source.value.progress(Progress.message("half way"));
        assertEquals(0.5, ((ValueProgress) direct.get(0)).value, 0);
        assertEquals("half way", ((MessageProgress) direct.get(1)).message);
        assertEquals(direct, passedDown);

        promise.then(none, null, late::add);
        // A handler added after two reports gets only the latest one replayed, the message, not
        // the earlier value.
        assertEquals(direct.subList(1, 2), late);

        source.value.complete(3);
        // Once completed, the source refuses further progress with an IllegalStateException whose
        // message mentions being resolved.
        try {
            source.value.progress(Progress.value(1));
            fail("progress after completion");
        } catch (IllegalStateException refused) {
            assertTrue(refused.getMessage().contains("resolved"));
        }
        assertEquals(3, outcome(promise));
        assertNotSame(direct, late);
    }
}
