/*
 * FileCache stores one object per id as a file named by the id's toString inside cacheDir. A
 * serialized map in the ".meta" file holds each id's expiry time in epoch milliseconds.
 * Construction loads that map and purges expired or vanished entries. save records now plus
 * maxAge, rewrites the map, then writes the object through the serialization strategy. load
 * returns null for expired, absent or unreadable entries. An expired hit triggers a full purge
 * rather than removing only that entry.
 */
package org.solmerex.filecache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Simple caching result to file
 *
 */
public class FileCache<T> {

    Logger logger = Logger.getLogger(FileCache.class.getName());

    SerializationStrategy<T> serializationStrategy;

    /**
     * Expiry timestamps keyed by id string; written to disk after each change that saveMetadata
     * persists.
     */
    Map<String, Long> metadata = new HashMap<String, Long>();

    private File metaDataFile;

    private final File cacheDir;
    private final long maxAge;

    public FileCache(SerializationStrategy<T> serializationStrategy, File cacheDir, long maxAge) {
        this.serializationStrategy = serializationStrategy;
        this.cacheDir = cacheDir;
        this.maxAge = maxAge;
        this.metaDataFile = new File(cacheDir, ".meta");
        loadMetadata();
        cleanCache();
    }


    /**
     * Two cases are removed. An entry past its expiry loses its file and its map entry. An
     * unexpired entry whose file is gone loses only its map entry. With maxAge 60000 and a save at
     * 1000, the expiry is 61000, and the entry is removed once the clock exceeds 61000. The
     * metadata is rewritten only if something was removed.
     */
    private void cleanCache() {
        logger.info("cleaning file cache");
        Set<String> toRemove = new HashSet<String>();
        for (String k : metadata.keySet()) {
            if (metadata.get(k) < System.currentTimeMillis()) {
                new File(cacheDir, k).delete();
                toRemove.add(k);
            } else if (!new File(cacheDir, k).exists()) {
                toRemove.add(k);
            }
        }
        if (!toRemove.isEmpty()) {
            logger.info("cleaned " + toRemove.size() + " file(s)");
            // Removal is collected first and applied after the loop, because removing from the map
            // while iterating its key set would fail.
            metadata.keySet().removeAll(toRemove);
            saveMetadata();
        }
    }

    public T load(Object id) {
        T result = null;
        logger.info("loading file " + id);
       
        String idString = id.toString();
        // An id with no metadata skips this test and is still read if its file exists. Expiry is
        // strict, so at exactly the stored time the entry is still served.
        if (metadata.containsKey(idString) && System.currentTimeMillis() > getExpireTime(idString)) {
            logger.info("ëxpired cache for " + idString);
            cleanCache();
        } else {
            File f = new File(cacheDir, idString);
            if (f.exists()) {
                try {
                    // The catch also covers the FileInputStream constructor, which throws
                    // FileNotFoundException; exceptions from the strategy itself propagate.
                    result = serializationStrategy.load(new FileInputStream(f));
                } catch (IOException e) {
                    logger.fine("file " + idString + " not readable");
                }
            }
        }

        return result;


    }

    public void save(Object id, T object) {
        logger.info("saving file " + id);
        
        // Metadata is saved before the object file, so an expiry is recorded even if the write
        // below fails; a later clean drops it if no file was created.
        metadata.put(id.toString(), System.currentTimeMillis() + maxAge);
        saveMetadata();

        File f = new File(cacheDir, id.toString());
        try {
            serializationStrategy.store(new FileOutputStream(f), object);
        } catch (IOException e) {
            logger.fine("file " + id + " not writeable");
        }

    }

    long getExpireTime(String id) {
        Long result = metadata.get(id);
        // Unknown ids report 0, meaning already expired.
        return result != null ? result : 0;
    }


    @SuppressWarnings("unchecked")
	void loadMetadata() {
        logger.info("loading metadata");
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(metaDataFile));
            metadata = (Map<String, Long>) ois.readObject();
        } catch (Exception e) {
            // A missing, unreadable or incompatible metadata file leaves an empty map, so every
            // existing cache file is then treated as unknown.
            metadata = new HashMap<String, Long>();
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException ioe) {
                }
            }
        }
    }

    /**
     * Write failures are swallowed; the in-memory map stays current even when the file on disk
     * does not.
     */
    void saveMetadata() {
        logger.info("saving metadata");
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(metaDataFile));
            oos.writeObject(metadata);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
