/*
 * Checks FileCache against a temporary directory. Entries written by one instance are read by a
 * new instance over the same directory, expiry follows the maximum age given to the constructor,
 * and stale or broken entries read as null. The metadata map is inspected to see which entries the
 * cache still tracks.
 */
package org.solmerex.filecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Stores strings as UTF-8 bytes; IO errors are rethrown as UncheckedIOException because load
     * and store here declare no checked exception.
     */
    static final SerializationStrategy<String> TEXT = new SerializationStrategy<String>() {
        public String load(InputStream is) {
            try {
                return new String(is.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public void store(OutputStream os, String text) {
            try {
                os.write(text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    };

    @Test
    public void keepsEntriesUntilMaxAgeAndDropsThemWithTheirFiles() {
        File dir = folder.getRoot();
        new FileCache<String>(TEXT, dir, 60000).save("kept", "map");
        // A maximum age of -1 makes an entry already expired once saved, so the restarted cache
        // must drop old while keeping kept, which is well under 60000 ms old.
        new FileCache<String>(TEXT, dir, -1).save("old", "map");
        FileCache<String> restarted = new FileCache<String>(TEXT, dir, 60000);
        assertEquals("map", restarted.load("kept"));
        assertNull(restarted.load("old"));
        // Dropping an expired entry deletes its file and its metadata, not just the value.
        assertFalse(new File(dir, "old").exists());
        assertFalse(restarted.metadata.containsKey("old"));

        // Expiry also applies within the instance that saved the entry, not only after a restart.
        FileCache<String> cache = new FileCache<String>(TEXT, dir, -1);
        cache.save("expires", "map");
        assertNull(cache.load("expires"));
        assertFalse(new File(dir, "expires").exists());
    }

    @Test
    public void forgetsEntriesWhoseFileIsGoneAndGivesNullForUnknownOrUnreadableFiles() {
        File dir = folder.getRoot();
        new FileCache<String>(TEXT, dir, 60000).save("gone", "map");
        // Deleting the file behind the cache's back must make the next instance forget the entry,
        // as checked before any load.
        new File(dir, "gone").delete();
        // A directory under an entry's name can't be read as a file, so loading it must give null
        // instead of throwing.
        new File(dir, "unreadable").mkdir();
        FileCache<String> cache = new FileCache<String>(TEXT, dir, 60000);
        assertFalse(cache.metadata.containsKey("gone"));
        assertNull(cache.load("gone"));
        assertNull(cache.load("unknown"));
        assertNull(cache.load("unreadable"));
    }
}
