/*
 * Stand-in for the JavaScript mobile runtime's blob: here it only keeps the bitmap it was made from.
 */
package org.appcelerator.titanium;

import android.graphics.Bitmap;

public class TiBlob {

	private final Bitmap image;

	private TiBlob(Bitmap image) {
		this.image = image;
	}

	public static TiBlob blobFromImage(Bitmap image) {
		return new TiBlob(image);
	}

	public Bitmap getImage() {
		return image;
	}
}
