/*
 * Receives a progress update instead of forwarding it downstream.
 */
package cz.dordetia.promise;

public interface OnProgress {
    public void onProgress(Progress progress);
}
