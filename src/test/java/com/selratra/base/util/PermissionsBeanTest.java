/*
 * Checks file requests with storage already granted, and the wait when it is not. answer plays the
 * system's reply to the pending request so that the queued call runs.
 */
package com.selratra.base.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.selratra.base.framework.GameTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PermissionsBeanTest extends GameTestCase {
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private void answer(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        assertEquals(Util.READ_EXTERNAL_STORAGE_REQUEST, request.requestCode);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Also granted in the shadow, so later permission checks agree with the reply.
            shadowOf(app.getApplication()).grantPermissions(STORAGE);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result, result});
        // The reply goes through the activity's result path with this marker, which routes it to
        // onRequestPermissionsResult and so on to the beans.
        shadowOf(app).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
        settle();
    }

    @Test
    public void filesAreWrittenAndReadBack() {
        shadowOf(app.getApplication()).grantPermissions(STORAGE);
        Util.writeToSD("game/save/a.txt", "first", 1);
        // The form without a callback posts nothing, so only the four callbacks below appear.
        Util.writeToSD("b.txt", "old");
        Util.writeToSD("b.txt", "second");
        Util.readFromSD("game/save/a.txt", 2);
        Util.readFromSD("b.txt", 3);
        Util.readFromSD("missing.txt", 4);
        settle();
        // b.txt shows the second content with no trace of the first, and the missing file reads as
        // empty.
        assertEquals(java.util.List.of("1 <- success", "2 <- first", "3 <- second", "4 <- "), lua());
    }

    @Test
    public void aCallWaitsForThePermissionAndFailsWhenRefused() {
        Util.writeToSD("c.txt", "refused", 5);
        settle();
        // Nothing reaches Lua while the request waits.
        assertEquals(0, lua().size());
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals("5 <- fail", lua().get(0));

        // A new request after a refusal asks again and runs once granted.
        Util.writeToSD("c.txt", "granted", 6);
        answer(PackageManager.PERMISSION_GRANTED);
        Util.readFromSD("c.txt", 7);
        settle();
        assertEquals(java.util.List.of("5 <- fail", "6 <- success", "7 <- granted"), lua());
    }
}
