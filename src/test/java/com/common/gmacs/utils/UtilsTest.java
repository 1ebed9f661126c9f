/*
 * Tests utility helpers under Robolectric: per-user versus global preferences across logins, image
 * compression and scaling, unique ids, posting to the UI thread, pixel conversion, the clipboard,
 * cache files and device ids. logIn, inherited from ImTestBase, switches the current user, and
 * that switch is what makes user config values appear and disappear. Test images are written with
 * javax ImageIO on the JVM and read back through the Android helpers.
 */
package com.common.gmacs.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import testsupport.Await;
import testsupport.ImTestBase;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest extends ImTestBase {

    @Test
    public void userConfigIsKeptPerUserAndClientConfigForAll() {
        // The draft is stored before switching users. After logging in as u9 it reads as the
        // default, and after returning to "me" it is back, while the client config value 3
        // survives both switches.
        GmacsConfig.UserConfig.setParam("draft", "mine");
        GmacsConfig.ClientConfig.setParam(GmacsConfig.ClientConfig.KEY_PA_FUNCTION_CONFIG, 3L);
        assertEquals(0, logIn("u9", "token"));
        assertEquals("", GmacsConfig.UserConfig.getParam("draft", ""));
        assertEquals(3L, GmacsConfig.ClientConfig.getParam(GmacsConfig.ClientConfig.KEY_PA_FUNCTION_CONFIG, 0L));
        assertEquals(0, logIn("me", "token"));
        assertEquals("mine", GmacsConfig.UserConfig.getParam("draft", ""));
        GmacsConfig.UserConfig.removeParam("draft");
        assertEquals("gone", GmacsConfig.UserConfig.getParam("draft", "gone"));
        SharedPreferencesUtil.setParam("flag", true);
        SharedPreferencesUtil.setParam("ratio", 0.5f);
        // Booleans and floats are stored and returned with the type of the supplied default.
        assertEquals(true, SharedPreferencesUtil.getParam("flag", false));
        assertEquals(0.5f, SharedPreferencesUtil.getParam("ratio", 0f));
    }

    @Test
    public void imagesAreScaledToTheLimitsAndDecoded() throws Exception {
        File big = new File(app.getCacheDir(), "big.png");
        // A 3000 by 2000 image comes back under a new path at 960 by 640, keeping the 3:2 ratio.
        // An 800 by 3000 image returns its own path, so it is left as it is.
        ImageIO.write(new BufferedImage(3000, 2000, BufferedImage.TYPE_INT_RGB), "png", big);
        String compressed = BitmapUtil.compressImage(big.getAbsolutePath());
        assertNotEquals(big.getAbsolutePath(), compressed);
        assertArrayEquals(new int[]{960, 640}, BitmapUtil.imageSize(compressed));
        File tall = new File(app.getCacheDir(), "tall.png");
        ImageIO.write(new BufferedImage(800, 3000, BufferedImage.TYPE_INT_RGB), "png", tall);
        assertEquals(tall.getAbsolutePath(), BitmapUtil.compressImage(tall.getAbsolutePath()));

        // Empty width and height strings give the requested 200 by 300 twice. A 400 by 200 source
        // in a 200 by 200 box scales by 200/400 to 200 by 100, followed by the box size.
        assertArrayEquals(new int[]{200, 300, 200, 300}, ImageUtil.getScaleSize("", "", 200, 300, 80, 80));
        assertArrayEquals(new int[]{200, 100, 200, 200}, ImageUtil.getScaleSize("400", "200", 200, 200, 80, 80));
        // The height and width are appended as query parameters, h first, then w.
        assertEquals("http://x?h=1&w=2", ImageUtil.makeUpUrl("http://x", 1, 2));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(12, 7, BufferedImage.TYPE_INT_RGB), "png", png);
        // A 12 by 7 PNG encoded as Base64 decodes back to a 12-pixel-wide bitmap.
        Bitmap bitmap = ImageUtil.base64ToBitmap(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));
        assertEquals(12, bitmap.getWidth());
        assertTrue(ImageUtil.bitmapToBytes(bitmap, true).length > 0);
    }

    @Test
    public void threadsIdsUnitsClipboardFilesAndDeviceIds() throws Exception {
        // Ids are consecutive: each call returns one more than the last.
        long first = GmacsUtils.getUniqueId();
        assertEquals(first + 1, GmacsUtils.getUniqueId());
        boolean[] ranOnUi = {false};
        CountDownLatch posted = new CountDownLatch(1);
        // The post comes from a worker thread, so the runnable must be moved onto
        // GmacsEnvi.uiThread. The latch only shows the post call returned; Await.until then waits
        // for the runnable itself to run.
        new Thread(() -> {
            GmacsUtils.getInstance().runOnUiThread(() -> ranOnUi[0] = Thread.currentThread() == GmacsEnvi.uiThread);
            posted.countDown();
        }).start();
        assertTrue(posted.await(10, TimeUnit.SECONDS));
        Await.until(() -> ranOnUi[0]);
        // dipToPixel rounds half up: with density d it returns (int)(10 * d + 0.5), for example 15
        // at density 1.5.
        assertEquals((int) (10 * app.getResources().getDisplayMetrics().density + 0.5f), GmacsUtils.dipToPixel(10));

        // An empty clipboard pastes as an empty string, and pasted text comes back trimmed of
        // surrounding spaces.
        assertEquals("", CopyPasteContent.paste(app));
        CopyPasteContent.copy("  copied ", app);
        assertEquals("copied", CopyPasteContent.paste(app));
        assertTrue(FileUtil.getCacheDir("gmacs_test").isDirectory());
        // getCacheFile accepts a nested folder path; opening a stream on the result succeeds, so
        // the parent folders exist.
        new FileOutputStream(FileUtil.getCacheFile("gmacs_test/logs", "a.txt")).close();
        // The UUID is in its 36-character hyphenated form, and the Android id is the same on
        // repeated calls.
        assertEquals(36, DeviceUtil.getUUID().length());
        assertEquals(Build.MANUFACTURER, DeviceUtil.getManufacturerInfo());
        assertEquals(DeviceUtil.getAndroidId(), DeviceUtil.getAndroidId());
    }
}
