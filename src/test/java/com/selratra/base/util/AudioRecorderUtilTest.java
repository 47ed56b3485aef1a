/*
 * Drives recording and playback through Util with the microphone granted or not, and checks the
 * restart tool's alarm and process kill.
 */
package com.selratra.base.util;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Process;

import com.selratra.base.framework.GameTestCase;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioRecorderUtilTest extends GameTestCase {

    private File voice(String name) {
        // A subfolder of the cache, so startRecord must create the parent folder first.
        return new File(app.getCacheDir(), "voice/" + name);
    }

    @Test
    public void recordStopAndPlayBack() {
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        File file = voice("kept.amr");
        Util.startRecord(file.getPath());
        Util.stopRecord();
        assertTrue(file.exists());
        // The shadow player only plays sources it knows; this one lasts 300 ms and prepares with
        // no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(300, 0));
        Util.playVoice(file.getPath(), 8);
        settle();
        // The end of playback is expected to reach Lua callback 8 as success.
        assertEquals(java.util.List.of("8 <- success"), lua());
    }

    @Test
    public void cancelDeletesTheRecording() {
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        File file = voice("gone.amr");
        Util.startRecord(file.getPath());
        // The file exists right after start because the stream is opened then; cancel must remove
        // it.
        assertTrue(file.exists());
        Util.cancelRecord();
        assertFalse(file.exists());
    }

    @Test
    public void recordingAsksForTheMicrophoneFirst() {
        File file = voice("asked.amr");
        Util.startRecord(file.getPath());
        // Without the microphone permission, startRecord asks for it with this request code and
        // creates no file.
        assertEquals(1234, shadowOf(app).getLastRequestedPermission().requestCode);
        assertFalse(file.exists());
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Util.startRecord(file.getPath());
        assertTrue(file.exists());
        Util.stopRecord();
    }

    @Test
    public void restartSchedulesTheLaunchAndEndsTheProcess() {
        long now = System.currentTimeMillis();
        Util.restartApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The launch is expected between one and two seconds after the call, aimed at this
        // activity.
        assertTrue(alarm.getTriggerAtMs() - now >= 1000 && alarm.getTriggerAtMs() - now < 2000);
        assertEquals(app.getComponentName(), shadowOf(alarm.operation).getSavedIntent().getComponent());
        // The shadow process records the kill instead of ending the test.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
