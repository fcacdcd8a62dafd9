/*
 * Serves forecast map bitmaps from several named sources through two cache levels. getBitmap first
 * looks in an in-memory map of promises, then in the file cache, and only then downloads from the
 * MapSource. Each download that decodes to a bitmap is saved to the file cache on a single
 * background thread. Maps are keyed by source, domain, variable and the absolute time of the
 * frame. A failed promise is removed, so a later request tries again.
 */
package org.solmerex.yakboodae;

import android.graphics.Bitmap;

import cz.dordetia.promise.OnException;
import cz.dordetia.promise.Promise;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.solmerex.filecache.FileCache;

public class MapMgr {
	
	Logger logger = Logger.getLogger(MapMgr.class.getName());
	
	/**
	 * Holds pending and finished loads by map, so callers asking for the same map share one
	 * promise; because this is a WeakHashMap, an entry can vanish once nothing else holds its key.
	 */
	WeakHashMap<MapIdentifier, Promise<Bitmap>> bitmapCache = new WeakHashMap<MapIdentifier, Promise<Bitmap>>();
	
	FileCache<Bitmap> filecache;
	/**
	 * With a single thread, file writes run one after another and off the caller's thread.
	 */
	Executor fileCacheExecutor = Executors.newFixedThreadPool(1);
	Map<String, MapSource> sources = new LinkedHashMap<String, MapSource>();
	
	public MapMgr(File cacheDir, MapSource... sources) {
		// The last argument is two hours in milliseconds. Sources keep the order they were given
		// in, and a later source with the same name replaces an earlier one.
		filecache = new FileCache<Bitmap>(new BitmapSerializationStrategy(), cacheDir, 2 * (1 * 60 * 60 * 1000));
		for (MapSource mapSource : sources)
			this.sources.put(mapSource.getSourceName(), mapSource);
	}
	
	public List<String> getSources() {
		return new ArrayList<String>(sources.keySet());
	}
	
	public Promise<Bitmap> getBitmap(String source, Domain domain, Variable v, int frame) {
		// An unknown source name makes sources.get return null, so this line throws
		// NullPointerException. The frame is turned into a time here, so the key names a moment
		// rather than a frame index.
		final MapIdentifier mapId = new MapIdentifier(source, domain, v, sources.get(source).getCalendarForFrame(frame).getTimeInMillis());
		
		Promise<Bitmap> cachedBitmap = bitmapCache.get(mapId);
		logger.info("bitmap " + mapId + " requested");
		if (cachedBitmap != null) {
			logger.info("image found in cache " + mapId);
		}
	  	else
	  	{
	  		// Try the file cache first, fall back to downloading the map
	  		Promise<Bitmap> bitmapPromise = Promise.work(getBitmapFromFileCache(mapId)).then(null,
	  				new OnException<Bitmap>() {
						@Override
						public Bitmap onException(Exception e)
								throws Exception {
							logger.info("file loading failed " + e.getMessage());
							logger.info("getting image from internet " + mapId);
		    				YbBitmap ybBitmap = getBitmapFromSource(mapId);
					        // The save runs in the background; the bitmap is returned without
					        // waiting for it. A response that was no image is not saved.
					        if (ybBitmap.bitmap != null)
					        	saveBitmapToFileCache(mapId, ybBitmap);
			        		return ybBitmap.bitmap;
						}
					});
		    bitmapCache.put(mapId, bitmapPromise);
		    // A failed load is dropped again, so that the next request for this map retries it.
		    bitmapPromise.then(null, new OnException<Bitmap>() {
				@Override
				public Bitmap onException(Exception e) {
					bitmapCache.remove(mapId);
					return null;
				}
			});
	        cachedBitmap = bitmapPromise;
	  	}
		return cachedBitmap;
 	}

	private Callable<Bitmap> getBitmapFromFileCache(final MapIdentifier mapId) {
		return new Callable<Bitmap>() {
			@Override
			public Bitmap call() throws Exception {
				// A miss is thrown as an exception so that the fallback handler in getBitmap
				// downloads the map.
				Bitmap bm = filecache.load(mapId);
				if (bm == null)
					throw new NoSuchElementException("file not in cache");
				return bm;
			}
		};
	}
	
	private YbBitmap getBitmapFromSource(final MapIdentifier mapId) throws IOException {
		YbBitmap bitmap;
		try {
			// The stored time is turned back into a frame by the same source, so for frames of
			// zero or more the source gets the frame the caller asked for.
			bitmap = sources.get(mapId.source).getBitmap(mapId.domain, mapId.v, sources.get(mapId.source).getFrameForTime(mapId.time));
		} catch (IOException e) {
			logger.log(Level.INFO, "map loading failed", e);
			// Logged and passed on, so the promise is rejected with the real error.
			throw e;
		}
		return bitmap;
	}
	
	private void saveBitmapToFileCache(final MapIdentifier mapId, final YbBitmap value) {
		fileCacheExecutor.execute(new Runnable() {
			@Override
			public void run() {
				filecache.save(mapId, value.bitmap);
			}
		});
	}

	public MapSource getMapSource(String name) {
		return sources.get(name);
	}
}
