/*
 * Reads an image file's dimensions and decodes it downsampled when its longer side exceeds
 * IMAGE_SCALING_SIZE. It then writes the image as JPEG into an in-memory stream. Quality is
 * IMAGE_COMPRESSION_PERCENTAGE for downsampled images and 100 otherwise, and the path constants
 * name folders under external storage.
 */
package com.brimeno.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 *         Image Compression method is written which encodes and decodes the
 *         image at same time.
 */

public class ImageCompressionUtils {

	private static final Bitmap.CompressFormat COMPRESSION_FORMAT = Bitmap.CompressFormat.JPEG;
	public static int IMAGE_SCALING_SIZE = 800;
	public static int IMAGE_COMPRESSION_PERCENTAGE = 90;
	public final static String storagePath = Environment
			.getExternalStorageDirectory()
			+ File.separator
			+ "Buzz"
			+ File.separator
			+ ".Buzz_ProfilePictures" + File.separator;
	public final static String storagePath_TicTalk = Environment.getExternalStorageDirectory() + File.separator + "Buzz"+ File.separator;

	static Bitmap fBitmap = null;
	static ExifInterface exif = null;

	/** The picture's JPEG bytes; an empty stream when the file does not decode. */
	public static ByteArrayOutputStream CompressedBitmapStreamFromPath(
			String imageFilePath) {
		BitmapFactory.Options sizeOnlyOptions = new BitmapFactory.Options();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Bitmap bitmap = null;

		// A bounds-only decode fills outWidth and outHeight without allocating pixels; an
		// undecodable file leaves both at -1, so the else branch runs, decodes null and the stream
		// stays empty.
		sizeOnlyOptions.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(imageFilePath, sizeOnlyOptions);
		int bitmapMaxSize;

		if (sizeOnlyOptions.outWidth > sizeOnlyOptions.outHeight)
			bitmapMaxSize = sizeOnlyOptions.outWidth;
		else
			bitmapMaxSize = sizeOnlyOptions.outHeight;

		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		Log.i("Image Size original", "Width: " + sizeOnlyOptions.outWidth
				+ "Height: " + sizeOnlyOptions.outHeight);
		bitmapOptions.inSampleSize = 1;

		if (bitmapMaxSize > IMAGE_SCALING_SIZE) {
			// Integer division, so a 2000x1500 image gives 2000/800 = 2, while a 1000-pixel side
			// gives 1 and no reduction; the decoder may round this down to a power of two.
			bitmapOptions.inSampleSize = bitmapMaxSize / IMAGE_SCALING_SIZE;
			bitmap = BitmapFactory.decodeFile(imageFilePath, bitmapOptions);
			if (bitmap != null)
				bitmap.compress(COMPRESSION_FORMAT, IMAGE_COMPRESSION_PERCENTAGE,
					baos);
			Log.i("Image Size before compression", "Width: "
					+ bitmapOptions.outWidth + " Height: "
					+ bitmapOptions.outHeight);

		} else {
			bitmap = BitmapFactory.decodeFile(imageFilePath, bitmapOptions);
			if (bitmap != null)
				bitmap.compress(COMPRESSION_FORMAT, 100, baos);
		}

		return baos;
	}

}
