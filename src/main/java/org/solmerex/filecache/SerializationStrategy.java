/*
 * Reads and writes a cached object on streams supplied by FileCache.
 */
package org.solmerex.filecache;

import java.io.InputStream;
import java.io.OutputStream;

public interface SerializationStrategy<T> {
    T load(InputStream is);

    void store(OutputStream os, T object);
}
