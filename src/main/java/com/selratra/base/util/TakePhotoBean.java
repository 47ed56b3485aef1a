/*
 * One shared instance holds the Lua callback and the crop and compress options. When the picker
 * answers, onActivityResult runs decode, crop, compress and save in turn, then posts the saved
 * path to Lua on the GL thread. The options and callback are read when the result arrives, so
 * whatever was set last is used.
 */
package com.selratra.base.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.CropOptions;
import com.selratra.base.framework.Cocos2dxApp;
import com.selratra.base.framework.IBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * Picks one image with the system's picker, crops it when CropOptions are given, compresses it
 * as CompressConfig says, and hands Lua the path of the saved file, or an empty text on cancel.
 */
public class TakePhotoBean implements IBean {
    private static final String TAG = "TakePhotoBean";
    private static final int REQUEST_CODE = 4853;
    /**
     * The lowest JPEG quality compress will try; the loop stops here even if the size is still too
     * big.
     */
    private static final int MIN_QUALITY = 10;
    private static TakePhotoBean instance;

    private int callback = -1;
    private CropOptions cropOptions;
    private CompressConfig compressConfig;

    /**
     * Always returns the one instance, so every caller shares its callback and options.
     */
    public static synchronized TakePhotoBean create() {
        if (instance == null) {
            instance = new TakePhotoBean();
        }
        return instance;
    }

    public void setCallback(int callback) {
        this.callback = callback;
    }

    public void initData(CropOptions cropOptions, CompressConfig compressConfig) {
        this.cropOptions = cropOptions;
        this.compressConfig = compressConfig;
    }

    /** Starts the picker for one image; limit is the number Lua asks for, one is picked. */
    public void pickPicture(int limit) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        Cocos2dxApp.getContext().startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // Stays empty on cancel, on missing data and on any failure in the chain, so Lua gets the
        // same empty text in all of these cases.
        String path = "";
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            try {
                path = save(activity, compress(crop(decode(activity, data.getData()))));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        final String result = path;
        // Copied into finals before posting, so the Runnable uses the callback as it was when this
        // result came in.
        final int luaFunction = callback;
        Cocos2dxApp.getContext().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunction, result);
            }
        });
    }

    private static Bitmap decode(Activity activity, Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream gives null for data it can't decode; throwing here lets the caller's
            // catch turn that into the empty text.
            if (bitmap == null) {
                throw new IllegalArgumentException("not an image: " + uri);
            }
            return bitmap;
        }
    }

    /** Centre crop to aspectX:aspectY, then scaled to outputX x outputY. */
    private Bitmap crop(Bitmap bitmap) {
        if (cropOptions == null) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int aspectX = cropOptions.getAspectX();
        int aspectY = cropOptions.getAspectY();
        // Compares width:height with aspectX:aspectY by cross-multiplying in long to avoid
        // overflow. Example: 1200x800 at 1:1 gives 1200 > 800, so width becomes 800 and the crop
        // starts at x 200, y 0.
        if ((long) width * aspectY > (long) height * aspectX) {
            width = (int) ((long) height * aspectX / aspectY);
        } else {
            height = (int) ((long) width * aspectY / aspectX);
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2,
                (bitmap.getHeight() - height) / 2, width, height);
        // Scaled to the exact output size, so the aspect only holds when outputX:outputY matches
        // aspectX:aspectY.
        return Bitmap.createScaledBitmap(cropped, cropOptions.getOutputX(), cropOptions.getOutputY(), true);
    }

    /** Longest side at most maxPixel, then JPEG quality lowered until the file fits maxSize. */
    private byte[] compress(Bitmap bitmap) {
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        int maxPixel = compressConfig.getMaxPixel();
        if (maxPixel > 0 && longest > maxPixel) {
            // Both sides scale by maxPixel/longest. Example: 1200x800 with maxPixel 150 gives
            // 150x100; a maxPixel of 0 or less skips this step.
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * maxPixel / longest,
                    bitmap.getHeight() * maxPixel / longest, true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Quality steps 100, 90, down to 10, for at most ten encodes, each into a reset buffer.
        while (out.size() > compressConfig.getMaxSize() && quality > MIN_QUALITY) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return out.toByteArray();
    }

    private static String save(Activity activity, byte[] jpeg) throws Exception {
        // Named by the current time, in the app's cache directory.
        File file = new File(activity.getCacheDir(), "takephoto_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        }
        return file.getAbsolutePath();
    }
}
