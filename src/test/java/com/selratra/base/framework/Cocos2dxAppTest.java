/*
 * Launches the activity from a link with a query and a message code, then checks what creation
 * sets up and how a bean added afterwards sees the lifecycle. The second test checks that the
 * link's query reaches Util and can be reset.
 */
package com.selratra.base.framework;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.selratra.advertisement.Afapp;
import com.selratra.base.util.PermissionsBean;
import com.selratra.base.util.Util;
import com.selratra.push.fcm.FcmPushBean;
import com.selratra.social.facebook.FacebookBean;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class Cocos2dxAppTest extends GameTestCase {

    @Override
    protected Intent launchIntent() {
        // The query and the messageCode extra are what the two tests expect back.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("selratracasual://open?room=7&from=web"))
                .putExtra("messageCode", "m42");
    }

    @Test
    public void startCreatesAppAndBeansAndHandsThemTheLifecycle() {
        assertTrue(app.getApplication() instanceof Afapp);
        List<IBean> beans = app.getBeanManager().beans;
        // Beans are expected in this order, which is the order they are handed each call.
        assertTrue(beans.get(0) instanceof FacebookBean);
        assertTrue(beans.get(1) instanceof FcmPushBean);
        assertTrue(beans.get(2) instanceof PermissionsBean);
        assertEquals("m42", Cocos2dxApp.getMessageCode());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        final List<String> seen = new ArrayList<>();
        // Added after setup, so this bean sees no create; the expected list starts at pause.
        app.getBeanManager().add(new IBean() {
            @Override public void onPause(Activity activity) { seen.add("pause"); }
            @Override public void onStop(Activity activity) { seen.add("stop"); }
            @Override public void onRestart(Activity activity) { seen.add("restart"); }
            @Override public void onStart(Activity activity) { seen.add("start"); }
            @Override public void onResume(Activity activity) { seen.add("resume"); }
            @Override public void onSaveInstanceState(Activity activity, Bundle bundle) { seen.add("save"); }
            @Override public void onDestroy(Activity activity) { seen.add("destroy"); }
        });
        controller.pause().stop();
        // The wake lock is expected to be released once the activity stops, and held again after
        // resume.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        final List<String> ran = new ArrayList<>();
        app.runOnResume(() -> ran.add("task"));
        // A task given to runOnResume while stopped must not run until the activity resumes and
        // settle runs what was posted.
        assertTrue(ran.isEmpty());
        controller.restart().resume();
        settle();
        assertEquals(List.of("task"), ran);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        controller.saveInstanceState(new Bundle()).pause().stop().destroy();
        // Restart comes before start, and save falls between resume and the second pause.
        assertEquals(List.of("pause", "stop", "restart", "start", "resume", "save", "pause", "stop", "destroy"), seen);
    }

    @Test
    public void browserLaunchHandsItsQueryToLua() {
        assertEquals("room=7&from=web", Util.getBrowserQueryString());
        Util.resetBrowserQueryString();
        assertEquals("", Util.getBrowserQueryString());
    }
}
