// Stand-in for the Cocos2d-x engine and Android, which are not rebuilt here: the program's start.
// It launches the app under Robolectric, then reads lines from standard input, each a public
// static call as Lua makes it through the bridge ("com.selratra.base.util.Util.decimalTo62 12345"),
// or a line that plays Android's part: pause, resume, destroy, grant, deny, pick FILE, cancel,
// wifi on, wifi off. It prints what each call returns, each call to a Lua function as
// "lua HANDLE <- TEXT", and each activity started and toast shown as "android ...".
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * main hands its arguments to a single JUnit run of Session through a system property, and the
 * exit code is 1 if that run fails. loop builds the launch intent from those arguments: a value
 * with '=' and no ':' becomes a string extra, and any other non-empty value becomes the data URI
 * of a VIEW intent. It then starts the launcher activity and carries out each line from standard
 * input, skipping blank lines and lines that start with '#'. After each line, settle idles the
 * main looper for 1.5 seconds in 50 ms steps before printing new output. A call runs the first
 * public static overload whose argument count and types fit.
 */
public class Cocos2dxConsole {
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    /** Arguments: an optional data URI for the launch intent, then key=value extras. */
    public static void main(String[] args) {
        System.setProperty("cocos2dx.console.args", String.join("\n", args));
        System.setProperty("robolectric.logging", "stderr");
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric runs only inside a JUnit runner; this is the console's one run. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            new Cocos2dxConsole().loop(System.getProperty("cocos2dx.console.args", ""));
        }
    }

    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private boolean resumed;
    private ShadowActivity.PermissionsRequest answeredRequest;
    private int printedCalls;
    private int shownToasts;
    private boolean processKilled;

    private void loop(String launchArgs) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Intent intent = new Intent(Intent.ACTION_MAIN);
        for (String arg : launchArgs.split("\n")) {
            if (arg.contains("=") && !arg.contains(":")) {
                intent.putExtra(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            } else if (!arg.isEmpty()) {
                intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(arg));
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(activityClass, intent).setup();
        activity = controller.get();
        resumed = true;
        settle();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                execute(line);
                settle();
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }

    private void execute(String line) throws Exception {
        List<String> words = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(line);
        while (matcher.find()) {
            words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        }
        String command = words.get(0);
        if (command.equals("pause") && resumed) {
            controller.pause().stop();
            resumed = false;
        } else if (command.equals("resume") && !resumed && !activity.isDestroyed()) {
            controller.restart().resume();
            resumed = true;
        } else if (command.equals("destroy") && !activity.isDestroyed()) {
            if (resumed) {
                controller.pause().stop();
                resumed = false;
            }
            controller.destroy();
        } else if (command.equals("grant") || command.equals("deny")) {
            answerPermissions(command.equals("grant"));
        } else if ((command.equals("pick") && words.size() == 2) || command.equals("cancel")) {
            ShadowActivity.IntentForResult request;
            do {  // permission requests are answered with grant and deny
                request = shadowOf(activity).getNextStartedActivityForResult();
            } while (request != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction()));
            if (request == null) {
                System.out.println("error: nothing waits for a result");
            } else if (command.equals("pick")) {
                Intent data = new Intent().setData(Uri.fromFile(new File(words.get(1)).getAbsoluteFile()));
                shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, data);
            } else {
                shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
            }
        } else if (command.equals("wifi") && words.size() == 2) {
            boolean on = words.get(1).equals("on");
            activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
                    on ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED));
        } else if (command.matches("\\w+")) {
            System.out.println("error: not a line the console can carry out now: " + line);
        } else {
            call(command, words.subList(1, words.size()));
        }
    }

    /** Answers the activity's last permission request as a user would in Android's dialog. */
    private void answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answeredRequest) {
            System.out.println("error: no permission request waits for an answer");
            return;
        }
        answeredRequest = request;
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // Android's own answer: the result reaches the activity through its dispatch, which also
        // ends the request so that the next one can be made.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
    }

    /** A public static call of the game's own classes, as Lua makes it through the bridge. */
    private void call(String target, List<String> args) throws Exception {
        int dot = target.lastIndexOf('.');
        String className = target.substring(0, Math.max(dot, 0));
        String appGroup = activity.getClass().getName().replaceAll("^(\\w+\\.\\w+\\.).*", "$1");
        if (!className.startsWith(appGroup)) {
            System.out.println("error: Lua calls only the game's classes (" + appGroup + "...): " + target);
            return;
        }
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException e) {
            System.out.println("error: no such class: " + className);
            return;
        }
        for (String arg : args) {
            if (new File(arg).isFile()) {
                // The media player here plays a file that exists, for a second.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(arg), new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
        }
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(target.substring(dot + 1)) || !Modifier.isStatic(method.getModifiers())
                    || method.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values = convert(method.getParameterTypes(), args);
            if (values == null) {
                continue;
            }
            try {
                Object value = method.invoke(null, values);
                if (method.getReturnType() != void.class) {
                    System.out.println(value);
                }
            } catch (InvocationTargetException e) {
                System.out.println("error: " + e.getCause());
            }
            return;
        }
        System.out.println("error: no public static method " + target + " that takes these " + args.size() + " arguments");
    }

    private static Object[] convert(Class<?>[] types, List<String> args) {
        Object[] values = new Object[types.length];
        try {
            for (int i = 0; i < types.length; i++) {
                String arg = args.get(i);
                if (types[i] == String.class) values[i] = arg;
                else if (types[i] == int.class) values[i] = Integer.parseInt(arg);
                else if (types[i] == long.class) values[i] = Long.parseLong(arg);
                else if (types[i] == float.class) values[i] = Float.parseFloat(arg);
                else if (types[i] == boolean.class && arg.matches("true|false")) values[i] = Boolean.parseBoolean(arg);
                else return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return values;
    }

    /** Lets the main and background threads run what falls due, and prints each call to Lua. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        List<String> calls = Cocos2dxLuaJavaBridge.calls;
        while (printedCalls < calls.size()) {
            System.out.println("lua " + calls.get(printedCalls++));
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                System.out.println("android started " + started.toUri(0));
            }
        }
        ShadowAlarmManager.ScheduledAlarm alarm;
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        while ((alarm = shadowOf(alarmManager).getNextScheduledAlarm()) != null) {
            System.out.println("android alarm at " + alarm.getTriggerAtMs() + " for "
                    + shadowOf(alarm.operation).getSavedIntent().toUri(0));
        }
        if (!processKilled && ShadowProcess.wasKilled(Process.myPid())) {
            processKilled = true;
            System.out.println("android process killed");
        }
        if (ShadowToast.shownToastCount() > shownToasts) {
            shownToasts = ShadowToast.shownToastCount();
            System.out.println("android toast " + ShadowToast.getTextOfLatestToast());
        }
    }
}
