/*
 * Loads an image from a content URI as a bitmap downsampled toward a target width. It reads the
 * stream twice: once for the image bounds only, which give a power-of-two sample size, and again
 * to decode with that size. An out-of-memory error, security exception or I/O error returns null.
 */
package app.wave.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class ScaledBitmapLoader {
	
	private static int calculateInSampleSize(int srcWidth, int srcHeight, int destWidth, int destHeight) {
	    int inSampleSize = 1;

	    if (srcWidth > destWidth || srcHeight > destHeight) {
			int halfWidth = srcWidth / 2;
			int halfHeight = srcHeight / 2;
			// For example, a 4000x3000 source with a 1000 target halves to 2000x1500, which gives
			// 2; at 2, 2000/2 is not above 1000, so the loop stops.
			while (halfWidth /inSampleSize > destWidth && halfHeight / inSampleSize > destHeight) {
				inSampleSize *= 2;
			}
	    }

	    return inSampleSize;
	}
	
	public static Bitmap loadScaledBitmap(Context context, Uri fileUri, int destWidth) {

		Bitmap targetBitmap = null;
		BitmapFactory.Options bmpFactoryOptions = null;
		InputStream srcStream = null;
		
		try {
			srcStream = context.getContentResolver().openInputStream(fileUri);
			bmpFactoryOptions = new BitmapFactory.Options();	
			// The target width also serves as the height bound.
			readBounds(bmpFactoryOptions, srcStream, destWidth, destWidth);

		    srcStream.close();
			// The bounds pass has consumed the first stream, so a new one is opened for the real
			// decode.
			srcStream = context.getContentResolver().openInputStream(fileUri);
			targetBitmap = BitmapFactory.decodeStream(srcStream, null, bmpFactoryOptions);
		} catch (OutOfMemoryError | SecurityException | IOException ex) {
			// the bitmap can't be loaded; null is returned
		} finally {
			if (srcStream != null) {
				try {
					srcStream.close();
				} catch (IOException ignored) { }
			}		
		}
		
		return targetBitmap;
	}
	
	private static void readBounds(BitmapFactory.Options resOptions, InputStream resStream, int destWidth, int destHeight) {
	
		resOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(resStream, null, resOptions);
		
		// Clearing the flag lets the later decode build a real bitmap.
		resOptions.inJustDecodeBounds = false;
	    resOptions.inSampleSize = calculateInSampleSize(resOptions.outWidth, resOptions.outHeight, destWidth, destHeight);
	}
}
