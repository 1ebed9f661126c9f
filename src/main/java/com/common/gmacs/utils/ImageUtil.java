/*
 * Bitmap helpers: JPEG encoding to bytes, Base64 decoding to a Bitmap, fitting source dimensions
 * into bounds, and appending h and w query parameters to a URL. The helpers share no state, and
 * each works only on its arguments.
 */
package com.common.gmacs.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ImageUtil {

	public static byte[] bitmapToBytes(Bitmap bitmap, boolean isRecycle) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Encodes at JPEG quality 70. Recycling comes after compress so the bitmap is still valid
		// while it is encoded. When isRecycle is true, the caller must not use the bitmap
		// afterwards.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
		if (isRecycle)
			bitmap.recycle();
		byte[] result = baos.toByteArray();
		try {
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static Bitmap base64ToBitmap(String icon) {
		byte[] temp = Base64.decode(icon, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(temp, 0, temp.length);
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Divides the shorter side by its requested bound and rounds. For example, a 2000 wide by
		// 1000 high image with 500x500 requested gives round(1000/500) = 2. The result stays 1
		// when the image already fits.
		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}
		return inSampleSize;
	}

	public static int[] getScaleSize(String srcheight, String srcwidth, int h, int w, int hLeast,
									 int wLeast) {
		// The result is {height, width, otherHeight, otherWidth}. If either source size is
		// missing, the bounds are returned for both pairs.
		if (TextUtils.isEmpty(srcheight) || TextUtils.isEmpty(srcwidth))
			return new int[]{h, w, h, w};

		float width = Float.parseFloat(srcwidth);
		float height = Float.parseFloat(srcheight);

		int[] newSize = new int[4];

		// 使图片信息应用于用户端
		if (height > h || width > w) {
			// For an oversized image, the longer side is set to its bound and the other side is
			// scaled by the aspect ratio, then raised to its minimum if needed. For example, 1000
			// high by 500 wide with h = 400 gives 400 by 200.
			if (height > width) {
				height = h;
				width = Float.parseFloat(srcwidth) / Float.parseFloat(srcheight) * height;
				if (width < wLeast)
					width = wLeast;
			} else {
				width = w;
				height = Float.parseFloat(srcheight) / Float.parseFloat(srcwidth) * width;
				if (height < hLeast)
					height = hLeast;
			}
		} else if (height <= hLeast || width <= wLeast) {
			// For an image at or below a minimum on either side, the shorter side is raised to its
			// minimum and the other side is scaled, then capped at its bound.
			if (height > width) {
				width = wLeast;
				height = Float.parseFloat(srcheight) / Float.parseFloat(srcwidth) * width;
				if (height > h)
					height = h;
			} else {
				height = hLeast;
				width = Float.parseFloat(srcwidth) / Float.parseFloat(srcheight) * height;
				if (width > w)
					width = w;
			}
		}

		// 使图片信息应用于头其他端
		int otherHeight;
		int otherWidth;
		// The second pair keeps a side that was pinned exactly to its minimum and scales the other
		// side by the source aspect, without the h or w cap. Otherwise the second pair is the full
		// bounds.
		if (width == wLeast && height > hLeast) {
			otherWidth = wLeast;
			otherHeight = (int) (otherWidth * Float.parseFloat(srcheight) / Float.parseFloat(srcwidth));
		} else if (height == hLeast && width > wLeast) {
			otherHeight = hLeast;
			otherWidth = (int) (otherHeight * Float.parseFloat(srcwidth) / Float.parseFloat(srcheight));
		} else {
			otherHeight = h;
			otherWidth = w;
		}
		newSize[0] = (int) height;
		newSize[1] = (int) width;
		newSize[2] = otherHeight;
		newSize[3] = otherWidth;
		return newSize;
	}

	public static String makeUpUrl(String rawUrl, int h, int w) {
		return rawUrl + "?h=" + h + "&w=" + w;
	}
}
