/*
 * Gives each test a launched activity, plus helpers to run posted work and to read the recorded
 * Lua calls.
 */
package com.selratra.base.framework;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Launches the game as Android does (Afapp from the manifest, then Cocos2dxApp) before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestCase {
    protected ActivityController<Cocos2dxApp> controller;
    protected Cocos2dxApp app;

    @Before
    public void launch() {
        // The recorded Lua calls are shared static state, so they are cleared before every launch.
        Cocos2dxLuaJavaBridge.calls.clear();
        // setup drives create, start and resume, so every test begins with a resumed activity.
        controller = Robolectric.buildActivity(Cocos2dxApp.class, launchIntent()).setup();
        app = controller.get();
    }

    protected Intent launchIntent() {
        return new Intent(Intent.ACTION_MAIN);
    }

    /** Lets the main and background threads run what falls due, as the engine's loop would. */
    protected void settle() {
        // Twenty rounds of 50 ms give about one second of main-looper time, and work one thread
        // posts to the other gets run in a later round.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (app.getBackgroundHandler() != null && app.getBackgroundHandler().getLooper().getThread().isAlive()) {
                shadowOf(app.getBackgroundHandler().getLooper()).idle();
            }
        }
    }

    /**
     * Returns the live list, not a copy, so tests may clear it between steps.
     */
    protected static List<String> lua() {
        return Cocos2dxLuaJavaBridge.calls;
    }
}
