/*
 * Turns a rejection into a replacement value, or throws to keep rejecting.
 */
package cz.dordetia.promise;

public interface OnException<R> {
    public R onException(Exception exception) throws Exception;
}
