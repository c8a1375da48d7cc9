package com.evrorex.service.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.HashMap;

/**
 * Bitmaps of the external directory's files, decoded once and kept.
 */
public class ImageStatic {

	private static ImageStatic instance = new ImageStatic();
	private final HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();

	public static ImageStatic getInstance() {
		return instance;
	}

	/**
	 * The image of the external file name, or null when there is no such file.
	 */
	public synchronized Bitmap getImage(String name, Context context) {
		Bitmap bitmap = images.get(name);
		File file = new File(IOHelper.getExternalDirectory() + name);
		if (bitmap == null && file.isFile()) {
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			images.put(name, bitmap);
		}
		return bitmap;
	}
}
