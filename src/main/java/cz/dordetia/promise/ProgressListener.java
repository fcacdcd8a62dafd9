/*
 * Accepts progress reports; PromiseSource implements it to record and fan out updates.
 */
package cz.dordetia.promise;

public interface ProgressListener {
    public void progress(Progress progress);
}
