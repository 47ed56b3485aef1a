/*
 * Checks the Util calls that reach the device, other apps and Lua, using Robolectric shadows for
 * broadcasts, packages, the clipboard and the vibrator. Work done off the main thread is awaited
 * by polling. waitForLua polls for Lua replies, the tracking test polls the log, and the copy test
 * polls the clipboard.
 */
package com.selratra.base.util;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Vibrator;

import com.selratra.base.framework.GameTestCase;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UtilTest extends GameTestCase {

    private void install(String packageName) {
        // Registers a minimal installed package, enough for install checks and app-specific links.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private String nextStarted() {
        // Takes the next started activity off the shadow's queue, so each call sees a new one.
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    private void waitForLua() throws InterruptedException {
        // Polls up to 200 times at 10 ms, settling each time, for replies made on another thread.
        for (int i = 0; i < 200 && lua().isEmpty(); i++) {
            Thread.sleep(10);
            settle();
        }
    }

    @Test
    public void wifiSwitchReachesLua() {
        Util.setWifiStateChangeCallback(9);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        settle();
        // Disabled maps to closed and enabled to open, in broadcast order.
        assertEquals(List.of("9 <- closed", "9 <- open"), lua());
    }

    @Test
    public void packageCodeLastModifyIsSecondsThenNanos() {
        File code = new File(Util.getPackageCodePath());
        assertTrue(code.isFile());
        String nano = Util.getPackageCodeLastModifyInNano();
        // Nineteen digits, of which the first ten are the seconds of the code file's last change.
        assertTrue(nano, nano.matches("\\d{19}"));
        assertEquals(String.valueOf(code.lastModified() / 1000), nano.substring(0, 10));
        // The simple form is the plain millisecond time.
        assertEquals(String.valueOf(code.lastModified()), Util.getPackageCodeSimpleLastModifyTime());
    }

    @Test
    public void eventsReachAppsFlyer() throws Exception {
        Util.afappLogPurchase(1.99f, "gold", "shop");
        Util.afappLogLevelAchieved(3);
        Util.afappLogEvents("tutorial_done");
        String sent = "";
        // Events are sent in the background, so the log is polled until the last event shows up.
        for (int i = 0; i < 200 && !sent.contains("tutorial_done"); i++) {
            Thread.sleep(10);
            StringBuilder log = new StringBuilder();
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.tag.startsWith("AppsFlyer") && item.msg.contains("sendTrackingWithEvent: ")) log.append(item.msg);
            }
            sent = log.toString();
        }
        assertTrue(sent, sent.contains(": af_purchase") && sent.contains(": af_level_achieved"));
        assertTrue(sent, sent.contains(": tutorial_done"));
    }

    @Test
    public void appAndDeviceFacts() throws Exception {
        // Expected values follow the app's build settings and the test SDK level.
        assertEquals("1.0.4", Util.getVersion());
        assertEquals(10, Util.getAppVersionCode());
        assertEquals("com.selratra.casual", Util.getAppPackageName());
        assertEquals(35, new JSONObject(Util.getAndroidVersion()).getInt("SDK_INT"));
        assertTrue(Util.getMemoryInfo().matches("heapSize:\\d+,maxHeapSize:\\d+"));
        assertFalse(Util.getMacAddress().isEmpty());
        assertEquals("", Util.getImei());
        // Only checked not to throw.
        Util.getInstallTime();
        // The command's output comes back as lines.
        assertEquals(List.of("a b"), Util.executeLinuxCommand("echo a b"));
    }

    @Test
    public void textIsCutToWidthAndNumbersWrittenInBase62() {
        String text = "a long line of text that can't fit";
        String cut = Util.getFixedWidthText("", 20, text, 100);
        // Text wider than the limit is cut and ends in two dots; text that fits is returned
        // unchanged.
        assertTrue(cut, cut.endsWith("..") && cut.length() < text.length());
        assertEquals("ok", Util.getFixedWidthText("", 20, "ok", 100));
        // Base 62 uses the digits 0-9, A-Z, a-z. Example: 12345 = 3*62^2 + 13*62 + 7, giving 3, D,
        // 7, and 61 is the last digit, z.
        assertEquals("3D7", Util.decimalTo62(12345));
        assertEquals("z", Util.decimalTo62(61));
    }

    @Test
    public void otherAppsAndTheStore() {
        // With activity checks on, a start only succeeds if something resolves the intent, and
        // here only the store's web link has a handler.
        shadowOf(app.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        String web = "https://play.google.com/store/apps/details?id=com.selratra.casual";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        Util.gotoMarket();
        assertEquals(web, nextStarted());

        Util.sendMsgWithSocialApps("hi", "com.missing", "Missing");
        settle();
        // A missing target app gives a toast naming it instead of a start.
        assertEquals("Please Install Missing", ShadowToast.getTextOfLatestToast());
        shadowOf(app.getApplication()).checkActivities(false);

        // Without the messaging app installed its market page opens, and without the social app
        // its web page opens.
        Util.sendMsgToLine("hi there");
        assertEquals("market://details?id=jp.naver.line.android", nextStarted());
        Util.openFacebookPages("https://facebook.com/page", "fb://page/1");
        assertEquals("https://facebook.com/page", nextStarted());

        install("jp.naver.line.android");
        install("com.facebook.katana");
        assertTrue(Util.isAppInstalled("com.facebook.katana"));
        assertFalse(Util.isAppInstalled("com.missing"));
        Util.sendMsgToLine("hi there");
        // Once the app is installed, its own link opens, with the text URL-encoded and spaces
        // written as +.
        assertEquals("line://msg/text/hi+there", nextStarted());
        Util.openFacebookPages("https://facebook.com/page", "fb://page/1");
        assertEquals("fb://page/1", nextStarted());
        Util.openSMS("sms:123", "come play");
        assertEquals("come play", shadowOf(app).getNextStartedActivity().getStringExtra("sms_body"));
        Util.launchApp("com.missing");
        // Launching a package that is not installed starts nothing.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void shellCommandReachesLua() throws Exception {
        Util.execCMD("echo hi", 4);
        waitForLua();
        // A command that ran reports its exit value and output.
        assertEquals(List.of("4 <- [execCMD] exitValue:0 hi\n"), lua());
        // Cleared so the second wait sees only the next reply.
        lua().clear();
        Util.execCMD("no-such-command", 5);
        waitForLua();
        // A command that can't start is reported as an exception.
        assertEquals(List.of("5 <- [execCMD] exception failed"), lua());
    }

    @Test
    public void copyTextAndVibrate() throws Exception {
        Util.copyText("invite code 77");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Polled up to 200 times at 10 ms, since the copy need not be done when copyText returns.
        for (int i = 0; i < 200 && !clipboard.hasPrimaryClip(); i++) {
            Thread.sleep(10);
        }
        assertEquals("invite code 77", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Util.vibrate(120);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow vibrator records the requested length.
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
    }
}
