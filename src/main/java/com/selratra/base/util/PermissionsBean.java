/*
 * Runs each file request through withPermission. If both storage permissions are held, the request
 * runs at once; otherwise it is queued and the permissions are requested.
 * onRequestPermissionsResult drains the queue, giving every waiting request the same answer. Each
 * request ends in callLua, which posts the result to Lua on the GL thread. The activity comes from
 * onCreate, which must run before any request.
 */
package com.selratra.base.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.selratra.base.framework.Cocos2dxApp;
import com.selratra.base.framework.IBean;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * Reads and writes text files under the external storage directory. A call made without the
 * storage permission asks for it and waits; it is carried out once granted, and fails when refused.
 */
public class PermissionsBean implements IBean {
    private static final String TAG = "PermissionsBean";
    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** A file call that waits for the permission. */
    private interface SdCall {
        void run(boolean granted);
    }

    private Activity activity;
    /**
     * Requests waiting for the permission answer, in call order; access is guarded by locking on
     * the list itself.
     */
    private final List<SdCall> waitingCalls = new ArrayList<>();

    @Override
    public void onCreate(Activity activity, Bundle bundle) {
        this.activity = activity;
    }

    public void writeToSD(String fileName, String content) {
        // Callback -1 makes callLua skip the Lua call, so this form writes without any reply.
        writeToSD(fileName, content, -1);
    }

    /** The callback gets "success" or "fail". */
    public void writeToSD(final String fileName, final String content, final int callback) {
        withPermission(new SdCall() {
            @Override
            public void run(boolean granted) {
                // The && short-circuits, so when the permission is refused the file is never
                // touched.
                callLua(callback, granted && write(fileName, content) ? "success" : "fail");
            }
        });
    }

    /** The callback gets the file's text, or an empty text when it can't be read. */
    public void readFromSD(final String fileName, final int callback) {
        withPermission(new SdCall() {
            @Override
            public void run(boolean granted) {
                // A refused read gives the same empty text as a missing or empty file.
                callLua(callback, granted ? read(fileName) : "");
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // BeanManager hands every bean every permission result, so answers to other request codes
        // are ignored.
        if (requestCode != Util.READ_EXTERNAL_STORAGE_REQUEST) {
            return;
        }
        // An empty result array counts as refused; otherwise every result must be granted.
        // Example: {GRANTED, DENIED} gives false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        List<SdCall> calls;
        synchronized (waitingCalls) {
            // The queue is copied and cleared under the lock, then run outside it. A call that
            // queues itself again is therefore kept for the next answer rather than run or lost
            // now.
            calls = new ArrayList<>(waitingCalls);
            waitingCalls.clear();
        }
        for (SdCall call : calls) {
            call.run(granted);
        }
    }

    private void withPermission(SdCall call) {
        for (String permission : STORAGE_PERMISSIONS) {
            // The first missing permission queues the call and asks for both at once; each queued
            // call asks again.
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                synchronized (waitingCalls) {
                    waitingCalls.add(call);
                }
                ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, Util.READ_EXTERNAL_STORAGE_REQUEST);
                return;
            }
        }
        call.run(true);
    }

    private static File sdFile(String fileName) {
        return new File(Environment.getExternalStorageDirectory(), fileName);
    }

    private static boolean write(String fileName, String content) {
        File file = sdFile(fileName);
        File parent = file.getParentFile();
        // A missing parent that can't be made fails the write; an existing one is used as is.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Log.e(TAG, "writeToSD: can't make " + parent);
            return false;
        }
        // False opens the file for overwrite, so a longer earlier content leaves no tail.
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    private static String read(String fileName) {
        File file = sdFile(fileName);
        // A missing file or a directory reads as empty text.
        if (!file.isFile()) {
            return "";
        }
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return "";
        }
    }

    private static void callLua(final int callback, final String result) {
        if (callback == -1) {
            return;
        }
        Cocos2dxApp.getContext().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, result);
            }
        });
    }
}
