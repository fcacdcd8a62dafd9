/*
 * Mutable single-value box whose value field is public and may be replaced.
 */
package cz.dordetia.promise;

final public class Holder<V> {

    public V value;

    public Holder(V value) {
        this.value = value;
    }

}
