/*
 * Converts Bitmaps to and from cache streams: loading decodes any format BitmapFactory reads, and
 * storing always writes JPEG at quality 90.
 */
package org.solmerex.yakboodae;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.io.OutputStream;

import org.solmerex.filecache.SerializationStrategy;

public class BitmapSerializationStrategy implements SerializationStrategy<Bitmap> {
	@Override
	public Bitmap load(InputStream is) {
		return BitmapFactory.decodeStream(is);
	}
	
	@Override
	public void store(OutputStream os, Bitmap bitmap) {
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
	}
}
