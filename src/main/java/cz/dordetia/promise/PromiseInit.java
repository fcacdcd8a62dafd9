package cz.dordetia.promise;

/**
 * Called once, from the Promise constructor, with the source that the implementation must
 * complete, reject or report progress on.
 */
public interface PromiseInit<V> {
    public void init(PromiseSource<V> source);
}
