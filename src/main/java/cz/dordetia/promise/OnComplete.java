/*
 * Maps a resolved value to a promise whose outcome settles the chained promise.
 */
package cz.dordetia.promise;

public interface OnComplete<V, R> {
    public Promise<R> onComplete(V result) throws Exception;
}
