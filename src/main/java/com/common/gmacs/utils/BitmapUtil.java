/*
 * Turns an image file into a smaller, upright JPEG copy. It returns the original path instead when
 * the file can't be read, has an extreme aspect ratio, or decoding or allocation runs out of
 * memory. compressImage reads only the bounds first, fits a target size inside 960 by 1280 keeping
 * the aspect ratio, and lets calculateInSampleSize choose a subsampling factor for the real
 * decode. It then scales the result onto a bitmap of exactly the target size, rotates it by the
 * EXIF orientation, and writes it at quality 80 to a fresh file under DOWNLOAD_IMAGE_FILE_DIR.
 */
package com.common.gmacs.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {
    /**
     * Resolved once at class load through FileUtil, so the storage state at that moment fixes
     * where copies are written.
     */
    private static final String DOWNLOAD_IMAGE_FILE_DIR = FileUtil.getSDCardFile("load/pic").getAbsolutePath();
    public static final String SAVE_IMAGE_FILE_DIR = FileUtil.getSDCardFile("image/").getAbsolutePath();

    /**
     * 压缩图片
     * <p>
     * 最大的宽、高各有自己的上限
     *
     * @param path
     * @return
     */
    public static String compressImage(String path) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no pixels are allocated and only outWidth and outHeight are
        // filled; an unreadable file leaves them non-positive.
        bitmap = BitmapFactory.decodeFile(path, options);

        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        if (imageWidth <= 0 || imageHeight <= 0)
            return path;

        int maxHeight = 1280;
        int maxWidth = 960;
        float maxScale2 = 2.0f; // 超过最大长度2倍 使用原图
        // Very tall or very wide images pass through unchanged: height above 2560 with width under
        // 960, or height under 1280 with width above 1920. For example, an 800 by 3000 image
        // returns its own path.
        if ((imageHeight > maxHeight * maxScale2 && imageWidth < maxWidth) || (imageHeight < maxHeight && imageWidth > maxWidth * maxScale2)) {
            return path;
        }
        int finalImageHeight = imageHeight;
        int finalImageWidth = imageWidth;
        // maxScale is 0.75. A 4000 by 3000 (width by height) photo has ratio 1.33, so width is
        // capped, giving 960 by 720. A 1000 by 4000 image has ratio 0.25, so height is capped,
        // giving 320 by 1280. Images within both limits keep their size.
        float maxScale = (float) maxWidth / maxHeight;
        float imageScale = (float) imageWidth / imageHeight;
        if (imageHeight > maxHeight || imageWidth > maxWidth) {
            if (imageScale < maxScale) {
                finalImageHeight = maxHeight;
                finalImageWidth = (int) (maxHeight / (float) imageHeight * imageWidth);
            } else if (imageScale > maxScale) {
                finalImageWidth = maxWidth;
                finalImageHeight = (int) (maxWidth / (float) imageWidth * imageHeight);
            } else {
                finalImageHeight = maxHeight;
                finalImageWidth = maxWidth;
            }
        }

        // For 4000 by 3000 targeting 960 by 720 the factor is 4, so the decoder produces about
        // 1000 by 750 pixels instead of the full image.
        options.inSampleSize = calculateInSampleSize(options, finalImageWidth, finalImageHeight);
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];

        // Running out of memory here leaves bitmap null, and the next check returns the original
        // path.
        try {
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }

        if (bitmap == null)
            return path;

        Bitmap scaledBitmap = null;
        try {
            scaledBitmap = Bitmap.createBitmap(finalImageWidth, finalImageHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }
        if (scaledBitmap == null) {
            return path;
        }

        // After a real decode, outWidth and outHeight describe the subsampled bitmap, so these
        // ratios stretch it onto the target. For example, 1000 by 750 into 960 by 720 gives 0.96
        // on both axes.
        float ratioX = finalImageWidth / (float) options.outWidth;
        float ratioY = finalImageHeight / (float) options.outHeight;
        float middleX = finalImageWidth / 2.0f;
        float middleY = finalImageHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        // The bitmap is placed so its centre sits on the target centre; scaling about that centre
        // then maps its edges onto the target's edges.
        canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2,
                middleY - bitmap.getHeight() / 2, new Paint(
                Paint.FILTER_BITMAP_FLAG));

        try {
            // ExifInterface类的作用就是读取原图片的一些exif信息
            ExifInterface exif = new ExifInterface(path);
            // 获取图片的旋转角度，有些系统把拍照的图片旋转了，有的没有旋转
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, 0);
            GLog.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            // EXIF orientations 6, 3 and 8 call for 90, 180 and 270 degree turns. Any other value,
            // including the 0 default for a missing tag, keeps the identity matrix, and an
            // unreadable EXIF block leaves the bitmap unrotated.
            if (orientation == 6) {
                matrix.postRotate(90);
                GLog.d("EXIF", "Exif: " + orientation);
            } else if (orientation == 3) {
                matrix.postRotate(180);
                GLog.d("EXIF", "Exif: " + orientation);
            } else if (orientation == 8) {
                matrix.postRotate(270);
                GLog.d("EXIF", "Exif: " + orientation);
            }
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0,
                    scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix,
                    true);// 旋转图片
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Each call writes a new file, so the copy never replaces the source image.
        String targetPath = getFileName();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(targetPath);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return targetPath;
    }

    /**
     * 计算图片的压缩比例
     *
     * @param options
     * @param reqWidth
     * @param reqHeight
     * @return
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 获取原始图片的宽高
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1; // 默认缩放的比例是1,既不缩放

        // Takes the smaller of the two rounded ratios, so the decoded image stays at least about
        // the requested size on its tighter side. It then raises the factor until the pixel count
        // falls to twice the requested area. For 1000 by 4000 into 320 by 1280 both ratios round
        // to 3, and 4,000,000 / 9 is about 444,000, already under the 819,200 cap, so 3 is
        // returned; BitmapFactory rounds such a factor down to a power of two.
        if (height > reqHeight || width > reqWidth) {
            // 计算宽高与请求的宽高的比例
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        final float totalPixels = width * height;
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }


    private static String getFileName() {
        // nanoTime names give each call its own file; the directory is recreated if it was removed
        // since class load.
        String fileName = System.nanoTime() + ".jpg";
        File dir = new File(DOWNLOAD_IMAGE_FILE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return DOWNLOAD_IMAGE_FILE_DIR + "/" + fileName;
    }

    /**
     * Reports {width, height} without decoding pixels; an unreadable file gives non-positive
     * values.
     */
    public static int[] imageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }
}
