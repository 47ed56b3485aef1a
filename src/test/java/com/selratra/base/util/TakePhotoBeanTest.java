/*
 * Starts a pick through Util and answers the picker with a generated picture. It then checks the
 * saved file's size and shape for a head picture, a feedback picture and a cancel.
 */
package com.selratra.base.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.selratra.base.framework.GameTestCase;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TakePhotoBeanTest extends GameTestCase {

    /** Answers the picker with a 1200x800 picture of noise, which compresses poorly. */
    private File pick() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        // A fixed seed gives the same noise, and so the same file sizes, on every run.
        java.util.Random random = new java.util.Random(1);
        for (int y = 0; y < 800; y++) {
            for (int x = 0; x < 1200; x++) {
                bitmap.setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), (x + y) % 256));
            }
        }
        File picture = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        // The picture's file URI is given back as the picker's data, which decode opens through
        // the content resolver.
        shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        settle();
        // The path is the last Lua text with its callback prefix removed.
        String path = lua().get(lua().size() - 1).replaceFirst("^\\d+ <- ", "");
        return new File(path);
    }

    @Test
    public void headPictureIsSquareSmallAndLight() throws Exception {
        Util.getHeadPicNew(1);
        File file = pick();
        Bitmap head = BitmapFactory.decodeFile(file.getPath());
        // Square and at most 150 px, so a crop and a downscale are expected here.
        assertEquals(head.getWidth(), head.getHeight());
        assertTrue(head.getWidth() <= 150);
        // At most 20 KiB, although noise compresses poorly.
        assertTrue(file.length() <= 20 * 1024);
    }

    @Test
    public void feedbackPictureKeepsItsAspect() throws Exception {
        Util.getFeedbackPicNew(2);
        File file = pick();
        Bitmap feedback = BitmapFactory.decodeFile(file.getPath());
        // The full 1200x800 is kept, so no crop and no downscale apply to feedback pictures.
        assertEquals(1200, feedback.getWidth());
        assertEquals(800, feedback.getHeight());
        assertTrue(file.length() <= 200 * 1024);
    }

    @Test
    public void cancelledPickGivesAnEmptyText() {
        Util.getFeedbackPicNew(3);
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        // A cancel with no data is expected to give an empty text.
        shadowOf(app).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(java.util.List.of("3 <- "), lua());
    }
}
