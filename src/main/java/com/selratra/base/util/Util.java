/*
 * Static helpers that Lua game code calls through Cocos2dxLuaJavaBridge to reach Android features:
 * app and device info, store and social app intents, photo picking, clipboard, shell commands,
 * audio recording and playback, and event tracking. Lua callbacks arrive as integer handles kept
 * in static fields, where -1 means none is held. Registering a new callback first releases the
 * previous handle. Results go back to Lua on the GL thread through Cocos2dxApp.runOnGLThread or
 * runOnGLThreadDelay. Most methods get their Context from Cocos2dxApp.getContext(), so they expect
 * the activity to exist already.
 */
package com.selratra.base.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.PhoneUtils;
import com.blankj.utilcode.util.VibrateUtils;
import com.selratra.advertisement.Afapp;
import com.selratra.base.framework.Cocos2dxApp;
import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.CropOptions;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    protected static int READ_EXTERNAL_STORAGE_REQUEST= 23353350 ;
    /**
     * Each of these callback fields holds at most one Lua function handle, with -1 meaning none.
     * Every setter releases the old handle before storing a new one, so repeated calls never pile
     * up references on the Lua side.
     */
    protected static int getHeadPicCallback = -1;// 上传头像回调
    protected static int getFeedbackPicCallback = -1;// 获取单个图片回调
    protected static int wifiStateCallback = -1;// wifi状态回调
    protected static int networkStateCallback = -1;// 网络状态回调
    /**
     * Guards against registering mWifiReceiver twice. It is set only once and never cleared, so
     * the receiver stays registered on the application context for the life of the process.
     */
    private static boolean wifiReceiverRegistered = false;
    public static String TAG = "Util";
    private static final int NETWORK_AVAILABLE = 0;     //有网络服务
    private static final int NETWORK_DISABLED = 1;      //无网络服务

    // 监听wifi开关状态变化并通知lua
    private static final BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only Wi-Fi enable-state broadcasts are forwarded. If the extra is missing, the
            // default 0 is passed, which onWifiStateChangedToLua reports as "closed".
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                onWifiStateChangedToLua(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0));
            }
        }
    };

    public static  String getVersion(){
        return AppUtils.getAppVersionName();
    }

    public static int getAppVersionCode(){
        return AppUtils.getAppVersionCode();
    }

    /**
     * Returns an empty string instead of throwing when the context is not set yet.
     */
    public static String getAppPackageName() {
        Context context = Cocos2dxApp.getContext();
        if(context!=null){
            return context.getPackageName();
        }
        return "";
    }

    public static void vibrate(int milliseconds){
        VibrateUtils.vibrate(milliseconds);
    }

    public static void gotoMarket() {
        Context appActivity = Cocos2dxApp.getContext();
        if (appActivity != null) {
            String packageName = appActivity.getPackageName();
            try {
                // First tries the market: scheme, which an installed store app handles. If no
                // activity resolves it, ActivityNotFoundException sends the user to the store's
                // web page for the same package id instead.
                appActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                appActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        }
    }

    /**
     * Shortens text so it fits width pixels when drawn with the given font and size. Text of three
     * characters or fewer, or text that already fits, is returned unchanged. Any exception also
     * returns the input unchanged.
     */
    public static String getFixedWidthText(String fontname,int baseSize ,String text , int width) {
        if (text==null || text.length()<=3) {
            return text;
        }
        try {
            Paint paint = new Paint();
            paint.setTextSize(baseSize);
            if(!TextUtils.isEmpty(fontname)) {
                paint.setTypeface(Typeface.create(fontname, Typeface.NORMAL));
            }else{
                paint.setTypeface(Typeface.DEFAULT);
            }
            float textWidth = paint.measureText(text);
            if (textWidth <= width) {
                return text;
            }

            // Estimates the number of characters that fit by scaling the length by the ratio of
            // allowed to measured width. For example, 10 characters measuring 100px in a 50px
            // width gives (int)(0.5*10)=5, so the result is the first five characters plus "..".
            int s = (int) (width / textWidth * text.length());
            if(s < 0) s = 0;
            // Clamping to length-1 guarantees that at least one character is dropped, so the ".."
            // suffix always replaces real text.
            if (s > text.length() - 1) {
                s = text.length() - 1;
            }
            text = text.substring(0, s) + "..";
        } catch (Exception e) {
        }
        return text;
    }

    public static String getMemoryInfo(){
        // Both values come from ActivityManager in megabytes: the normal per-app heap limit and
        // the limit with a large heap.
        ActivityManager am = ((ActivityManager)Cocos2dxApp.getContext().getSystemService(Context.ACTIVITY_SERVICE));
        return "heapSize:"+am.getMemoryClass()+",maxHeapSize:"+am.getLargeMemoryClass();
    }

    /**
     * Starts picking a single feedback picture, compressed to at most 200 KB and 1920 pixels on
     * the longest side, with no cropping. The chosen image is reported to the Lua callback through
     * the TakePhotoBean that holds it.
     */
    public static void getFeedbackPicNew(int callback) {
        if (getFeedbackPicCallback != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(getFeedbackPicCallback);
            getFeedbackPicCallback = -1;
        }

        TakePhotoBean bean = TakePhotoBean.create();
        // 获取回调函数
        getFeedbackPicCallback = callback;
        // set callback
        bean.setCallback(getFeedbackPicCallback);
        // start get pic
        Cocos2dxApp appActivity = Cocos2dxApp.getContext();

        // Removing the bean before adding it keeps at most one copy of it in the activity's bean
        // manager.
        appActivity.getBeanManager().remove(bean);

        appActivity.getBeanManager().add(bean);

        int limitFileSize = 200 * 1024;
        int limitPhotoSide = 1920;
        CompressConfig mConfig = new CompressConfig.Builder().setMaxSize(limitFileSize).setMaxPixel(limitPhotoSide).create();

        bean.initData(null, mConfig);

        if (appActivity != null) {
            bean.pickPicture(3);
        }
    }

    /**
     * Same flow as getFeedbackPicNew, with tighter compression for an avatar: 20 KB and 150
     * pixels. The image is also cropped square at a 1:1 aspect, with 400x400 output, using the
     * system cropper rather than the library's own.
     */
    public static void getHeadPicNew(int callback) {

        if (getHeadPicCallback != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(getHeadPicCallback);
            getHeadPicCallback = -1;
        }

        TakePhotoBean bean = TakePhotoBean.create();
        // 获取回调函数
        getHeadPicCallback = callback;
        // set callback
        bean.setCallback(getHeadPicCallback);
        // start get pic
        Cocos2dxApp appActivity = Cocos2dxApp.getContext();

        appActivity.getBeanManager().remove(bean);

        appActivity.getBeanManager().add(bean);

        int limitFileSize = 20 * 1024;
        int limitPhotoSide = 150;
        int outputX = 400;
        int outputY = 400;
        CompressConfig mConfig = new CompressConfig.Builder().setMaxSize(limitFileSize).setMaxPixel(limitPhotoSide).create();

        CropOptions  mCropOptions = new CropOptions.Builder().setAspectX(1).setAspectY(1)
                .setOutputX(outputX).setOutputY(outputY).setWithOwnCrop(false).create();

        bean.initData(mCropOptions, mConfig);

        if (appActivity != null) {
            bean.pickPicture(3);
        }
    }

    /**
     * Stores the Lua handle that receives "open" or "closed". The broadcast receiver is registered
     * on the application context, not the activity, so it is not tied to the activity's lifecycle.
     */
    public static void setWifiStateChangeCallback(int callback) {
        if(wifiStateCallback != -1){
            Cocos2dxLuaJavaBridge.releaseLuaFunction(wifiStateCallback);
            wifiStateCallback = -1;
        }

        wifiStateCallback = callback;
        // The flag keeps registration to a single time. Later calls only swap the callback handle.
        if (!wifiReceiverRegistered) {
            Cocos2dxApp.getContext().getApplicationContext().registerReceiver(mWifiReceiver,
                    new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            wifiReceiverRegistered = true;
        }
    }


    /**
     * Does nothing until a callback is set. Only WIFI_STATE_ENABLED maps to "open". Enabling,
     * disabling, disabled and unknown states are all reported as "closed".
     */
    public static void onWifiStateChangedToLua(int state) {
        if (wifiStateCallback == -1)
            return;

        String param = "";
        if(state == WifiManager.WIFI_STATE_ENABLED){
            param = "open";
        }else {
            param = "closed";
        }
        final String result = param;
        // Runs the Lua call on the GL thread instead of the broadcast thread. The handle is read
        // when the runnable runs, so a callback replaced in between receives the event.
        Cocos2dxApp.getContext().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(wifiStateCallback, result);
            }
        });
    }

    public static String getMacAddress(){
        return DeviceUtils.getMacAddress();
    }

    /**
     * Digit alphabet for toBase62: index 0-9 gives digits, 10-35 gives uppercase letters and 36-61
     * gives lowercase letters.
     */
    private static char[] charSet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

    /**
     * Converts by repeated division by 62 and pushes each remainder's digit on a stack, so popping
     * yields the most significant digit first. For example, 125 gives 125/62=2 remainder 1 and
     * then 2/62=0 remainder 2, which reads "21". Negative input gets a "-" prefix, and 0 gives "0"
     * because the do-while runs once.
     */
    private static String toBase62(long number) {
        Stack<Character> stack = new Stack<>();
        StringBuilder sb = new StringBuilder(number < 0 ? "-" : "");
        long quotient = 0;
        number = Math.abs(number);
        do {
            quotient = number / 62;
            stack.add(charSet[(int) (number - quotient * 62)]);
            number = quotient;
        } while (number != 0);
        while (!stack.isEmpty()) {
            sb.append(stack.pop());
        }
        return sb.toString();
    }

    /**
     * The int argument widens to long, so the full int range, negatives included, converts without
     * overflow in Math.abs.
     */
    public static String decimalTo62(int number){
        return toBase62(number);
    }


    /**
     * Returns JSON with the keys model, android_release and SDK_INT. It returns null only if
     * JSONObject.put throws.
     */
    public static String getAndroidVersion(){
        String model = Build.MODEL;  //手机型号
        String release = Build.VERSION.RELEASE;  //Android 系统版本号
        int sdkInt = Build.VERSION.SDK_INT;  //Android sdk版本号
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("model",model);
            jsonObject.put("android_release",release);
            jsonObject.put("SDK_INT",sdkInt);
            return jsonObject.toString();
        } catch (JSONException e) {
            Log.e(TAG,e.getMessage(),e);
        }
        return null;
    }

    /**
     * Scans every installed application for a fixed package id. The result needs the
     * installed-apps listing to include that package.
     */
    private static boolean checkLineInstalled() {
        PackageManager packageManager = Cocos2dxApp.getContext().getPackageManager();

        List<ApplicationInfo> appInfoList = packageManager.getInstalledApplications(0);
        boolean hasInstalled = false;

        for (ApplicationInfo app : appInfoList) {
            if (app.packageName.equals("jp.naver.line.android")) {
                hasInstalled = true;
                break;
            }
        }
        return hasInstalled;
    }


    /**
     * If the messaging app is installed, opens its text-share URI with msg URL-encoded as UTF-8.
     * Otherwise it opens that app's store page. Neither branch catches ActivityNotFoundException.
     */
    public static void sendMsgToLine(String msg) {
        Cocos2dxApp appActivity = Cocos2dxApp.getContext();

        if (checkLineInstalled()) {
            String sendMsg = "";
            try {
                sendMsg = URLEncoder.encode(msg, "utf-8");
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("line://msg/text/" + sendMsg));
                appActivity.startActivity(intent);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        } else {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=jp.naver.line.android"));
            appActivity.startActivity(intent);
        }
    }

    /**
     * Starts as null until the browser launch path sets it. resetBrowserQueryString stores an
     * empty string rather than null, and the getter returns "" in both cases.
     */
    private static String browserQueryString = null;

    public static void setBrowserQueryString(String param) {
        browserQueryString = param;
    }

    public static void resetBrowserQueryString() {
        browserQueryString = "";
    }

    public static void restartApplication() {
        Cocos2dxApp appActivity = Cocos2dxApp.getContext();
        RestartAPPTool.restartAPP(appActivity.getApplicationContext(),1000L);
    }

    /*
     * 得到浏览器调用APP时传入的字符串 lua中没有正确获取字符串时候可能会返回一个""
     * */
    public static String getBrowserQueryString() {

        // Never returns null to Lua, because an unset value becomes "".
        if (browserQueryString != null) {
            Log.d(TAG, "return lua queryString = " + browserQueryString );
            return browserQueryString;
        } else {
           return "";
        }
    }

    /**
     * Runs cmd with Runtime.exec and returns its standard output as trimmed, non-empty lines. On
     * any exception, the lines collected so far are returned and the error is logged. The exit
     * code is only logged.
     */
    public static ArrayList<String> executeLinuxCommand(String cmd){
        ArrayList<String> retStrArry = new ArrayList<String>();
        DataOutputStream os = null;
        InputStreamReader is = null;
        LineNumberReader lnr = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(cmd);
            os = new DataOutputStream(process.getOutputStream());
            is = new InputStreamReader(process.getInputStream());
            lnr = new LineNumberReader(is);
            // Nothing is written to the process's standard input. Only the flush is done before
            // reading.
            os.flush();
            String tempStr;
            // Output is read completely before waitFor, so the call blocks on the calling thread
            // until the command closes its output.
            while((tempStr = lnr.readLine()) != null){
                tempStr = tempStr.trim();
                if(!TextUtils.isEmpty(tempStr)){
                    retStrArry.add(tempStr);
                }
            }
            int processResult = process.waitFor();
            Log.d(TAG, "processResult = " + processResult);
        } catch (Exception e) {
            Log.e(TAG,e.getMessage(),e);
        } finally {
            // Each resource is closed in its own try block, so a failure closing one still lets
            // the rest close and the process be destroyed.
            try {
                if(os!=null){
                    os.close();
                    os = null;
                }
            } catch (Exception e) {
                Log.e(TAG,e.getMessage(),e);
            }
            try {
                if(lnr!=null){
                    lnr.close();
                    lnr = null;
                }
            } catch (Exception e) {
                Log.e(TAG,e.getMessage(),e);
            }
            try {
                if(is!=null){
                    is.close();
                    is = null;
                }
            } catch (Exception e) {
                Log.e(TAG,e.getMessage(),e);
            }
            try {
                if(process!=null){
                    process.destroy();
                    process = null;
                }
            } catch (Exception e) {
                Log.e(TAG,e.getMessage(),e);
            }
        }
        return retStrArry;
    }

    /**
     * Reads the first install time and last update time for this package and only logs them.
     * Nothing is returned.
     */
    public static void getInstallTime() {
        Cocos2dxApp appActivity = Cocos2dxApp.getContext();

        //获取包管理器
        PackageManager packageManager = appActivity.getPackageManager();

        //获取包信息
        try {
            PackageInfo packageInfo = packageManager.
                    getPackageInfo(getAppPackageName(), 0);

            //获取第一次安装时间
            long firstInstallTime = packageInfo.firstInstallTime;


            //获取最后一次更新时间
            long lastUpdateTime = packageInfo.lastUpdateTime;

            Log.d(TAG, "first install time : " + firstInstallTime + " last update time :" + lastUpdateTime);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Gets the APK's modification time with sub-second digits by running stat on the package code
     * path and parsing its Modify line. If that yields nothing, it falls back to
     * File.lastModified. The two formats differ: seconds followed by fraction digits here,
     * milliseconds in the fallback.
     */
    public static String getPackageCodeLastModifyInNano(){
        String tempStr = "";
        String tempPackageCodePath = getPackageCodePath();
        File tempFile = new File(tempPackageCodePath);
        if(tempFile.exists()){
            String cmd = "stat "+tempPackageCodePath;
            ArrayList<String> cmdResultArry = executeLinuxCommand(cmd);
            for(int i = 0;i<cmdResultArry.size();i++){
                String tempResultStr = cmdResultArry.get(i);
                // Takes the first line containing "Modify" or "modify", so case differences in
                // stat output are handled.
                if(tempResultStr.lastIndexOf("Modify")!=-1||tempResultStr.lastIndexOf("modify")!=-1){
                    tempResultStr = tempResultStr.replace("Modify:","").replace("modify:","");
                    // Strips a trailing whitespace, sign and digit group from the end, leaving
                    // "yyyy-MM-dd HH:mm:ss.fraction" for convertNanoByTimeStr.
                    tempResultStr = tempResultStr.replaceAll("\\s[+-]\\d*$","");
                    tempResultStr =tempResultStr.trim();
                    tempStr = convertNanoByTimeStr(tempResultStr);
                    break;
                }
            }
        }
        if(tempStr==""||tempStr==null){
            tempStr = getPackageCodeSimpleLastModifyTime();
        }
        return tempStr;
    }

    /**
     * Expects "yyyy-MM-dd HH:mm:ss.fraction". Input without exactly one dot returns "".
     */
    public static String convertNanoByTimeStr(String timeStr){
        String tempStr = "";
        // Splits on a literal dot, since split takes a regex. The date part goes to the parser and
        // the digits after the dot are appended unchanged.
        String[] tmpStringArry = timeStr.split("\\.");
        if(tmpStringArry.length==2){
            String needHandleTimeStr = tmpStringArry[0];
            String nanoStr = tmpStringArry[1];

            needHandleTimeStr = needHandleTimeStr.trim();
            long timestamp = 0;
            try{
                // SimpleDateFormat parses in the device's default time zone. Dividing getTime by
                // 1000 gives whole epoch seconds.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = sdf.parse(needHandleTimeStr);
                timestamp = date.getTime()/1000;
                tempStr = String.valueOf(timestamp);
            }catch (Exception e){
                e.printStackTrace();
            }

            // An epoch-seconds string of fewer than 10 digits is rejected as "". Otherwise the
            // fraction digits are concatenated directly, so 10 second digits plus 9 fraction
            // digits give a 19-digit string.
            if(tempStr!=""&&tempStr!=null){
                if(tempStr.length()>=10){
                    tempStr = tempStr + nanoStr;
                }else{
                    tempStr = "";
                }
            }
        }
        return tempStr;
    }


    /**
     * Returns File.lastModified in milliseconds as a string, or "" when the package code file does
     * not exist.
     */
    public static String getPackageCodeSimpleLastModifyTime(){
        String tempStr = "";
        String tempPackageCodePath = getPackageCodePath();
        File tempFile = new File(tempPackageCodePath);
        if(tempFile.exists()){
            long tempLong = tempFile.lastModified();
            tempStr = String.valueOf(tempLong);
        }
        return tempStr;
    }

    public static String getPackageCodePath(){
        Context appActivity = Cocos2dxApp.getContext();
        return appActivity.getPackageCodePath();
    }


    /**
     * Returns "" without READ_PHONE_STATE. No permission is requested here.
     */
    public static String getImei(){
        Context context = Cocos2dxApp.getContext();
        String tempStr = "";
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            tempStr = PhoneUtils.getIMEI();
        }
        return tempStr;
    }

    public static void launchApp(String appPackage){
        AppUtils.launchApp(appPackage);
    }

    public static boolean isAppInstalled(String appPackage){
        return AppUtils.isAppInstalled(appPackage);
    }


    private static AudioRecorderUtil mAudioRecorderUtil;

    /**
     * Sets the clipboard on a new thread that prepares its own Looper. quitSafely is called before
     * loop, so loop returns at once and the thread ends after setting the clip.
     */
    public static void copyText(final String content) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                Log.d(TAG,"copy, content="+content);
                ClipboardManager cm = (ClipboardManager)Cocos2dxApp.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                ClipData clip = ClipData.newPlainText("text", content);//第一个参数是剪贴内容的标签
                cm.setPrimaryClip(clip);
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }).start();
    }


    /**
     * Detects the app by asking for its package info. NameNotFoundException means it is not
     * installed, so webPageUrl is returned. Otherwise appPageUrl is returned.
     */
    public static String getFacebookPageURL(Context context,String webPageUrl ,String appPageUrl) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // 已安装Facebook应用时使用第二个链接
            packageManager.getPackageInfo("com.facebook.katana", 0);
            return appPageUrl;
        } catch (PackageManager.NameNotFoundException e) {
            return webPageUrl;
        }
    }



    public static void openFacebookPages(String webPageUrl,String appPageUrl) {
        // A null appPageUrl becomes "", so Uri.parse never gets null on the installed-app path.
        if(appPageUrl==null||appPageUrl.equals("")){
            appPageUrl ="";
        }

        Context appActivity = Cocos2dxApp.getContext();
        Intent facebookIntent =new Intent(Intent.ACTION_VIEW);

        String facebookUrl = getFacebookPageURL(appActivity,webPageUrl,appPageUrl);
        Log.d(TAG,"facebookUrl ="+facebookUrl);

        facebookIntent.setData(Uri.parse(facebookUrl));
        appActivity.startActivity(facebookIntent);
    }


    /**
     * Delegates to the activity's permissions bean, which handles the storage write. Both
     * overloads log the full content.
     */
    public static void writeToSD(final String fileName, final String content){
        Log.d(TAG, "Util:writeToSD: filename = " + fileName + "  content: " + content);

        Cocos2dxApp.getContext().getPermissionsBean().writeToSD(fileName, content);
    }


    /**
     * Same as the two-argument form, but passes a Lua callback handle through to the permissions
     * bean.
     */
    public static void writeToSD(final String fileName, final String content,int callback){
        Log.d(TAG, "Util:writeToSD: filename = " + fileName + "  content: " + content + " callback: " + callback);
        Cocos2dxApp.getContext().getPermissionsBean().writeToSD(fileName,content, callback);
    }

    /**
     * 读取SD卡中文件
     * @param fileName
     * @param callback
     */
    public static void  readFromSD(String fileName, int callback){
        Log.d(TAG, "Util:readFromSD: filename = " + fileName);
        Cocos2dxApp.getContext().getPermissionsBean().readFromSD(fileName, callback);
    }


    public static void openSMS(String number, String body) {
        try {

            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            // The number string is parsed as the full URI, so callers must pass it with its scheme
            // included. Failures to start the activity are silently ignored.
            sendIntent.setData(Uri.parse(number));
            // 参数sms_body设置短信内容
            if (body!= null) {
                sendIntent.putExtra("sms_body", body);
            }

            Cocos2dxApp.getContext().startActivity(sendIntent);
        } catch (Exception e) {
        }
    }

    protected static int execCMDCallback = -1; //执行cmd命令callback

    /**
     * Runs cmd on a background thread and reports "[execCMD] exitValue:<code> <stdout>" or an
     * exception message to the Lua callback.
     */
    public static void execCMD(String cmd, int callback) {
        Log.v(TAG, "execCMD cmd = " + cmd + ",callback = " + callback);
        // Registering a new command releases the previous handle. Each thread later checks that
        // its own callback still matches the current one before calling Lua.
        if (execCMDCallback != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(execCMDCallback);
            execCMDCallback = -1;
        }
        Util.execCMDCallback = callback;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Process process = null;
                Runtime runtime = Runtime.getRuntime();
                InputStream inputstream;
                try {
                    process = runtime.exec(cmd);
                    inputstream = process.getInputStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(inputstream));
                    StringBuffer stringBuffer = new StringBuffer();
                    String re = null;
                    while ((re = in.readLine())!= null) {
                        stringBuffer.append(re + "\n");
                    }
                    int exitValue = process.waitFor();

                    // Posts the result to the GL thread after a 48 ms delay. If another execCMD
                    // started meanwhile, callback no longer equals execCMDCallback and this result
                    // is dropped.
                    Cocos2dxApp.getContext().runOnGLThreadDelay(new Runnable() {
                        @Override
                        public void run() {
                            if (callback == execCMDCallback)
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback,"[execCMD] exitValue:" + exitValue + " " + stringBuffer.toString());
                        }
                    },48L);

                } catch (Exception e) {
                    // The failure report is posted without delay but uses the same
                    // current-callback check.
                    Cocos2dxApp.getContext().runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback == execCMDCallback)
                                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback,"[execCMD] exception failed");
                        }
                    });
                    Log.e(TAG,e.getMessage(),e);
                } finally {
                    if(process!=null){
                        process.destroy();
                        process = null;
                    }
                    // The process is destroyed and a garbage collection is requested whether the
                    // command succeeded or failed.
                    runtime.gc();
                }
            }
        }).start();
    }

    public static Afapp afapp = null;

    /**
     * The Afapp tracker is created lazily on the first tracking call and shared by all three
     * tracking methods after that.
     */
    public static void afappLogPurchase(float price, String itemName ,String tag) {
        if (afapp == null) {
            afapp = new Afapp();
        }
        afapp.trackPurchaseEvent(price,itemName,tag);
    }

    public static void afappLogLevelAchieved(int level) {
        if (afapp == null) {
            afapp = new Afapp();
        }
        afapp.trackLevelUpEvent(level);
    }

    public static void afappLogEvents(String eventName) {
        if (afapp == null) {
            afapp = new Afapp();
        }
        afapp.trackNormalEvent(eventName);
    }

    /**
     * Sends plain text only to packageName via ACTION_SEND. If that package cannot handle it, a
     * toast on the UI thread asks the user to install title.
     */
    public static void sendMsgWithSocialApps(String shareContent, String packageName, final String title){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT,shareContent);
        intent.setType("text/plain");
        intent.setPackage(packageName);
        try{
            Cocos2dxApp.getContext().startActivity(intent);
        }catch (ActivityNotFoundException ex){
            Cocos2dxApp.getContext().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Cocos2dxApp.getContext(),"Please Install "+title,Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Without RECORD_AUDIO, this only requests the permission and does not record. Lua must call
     * startRecord again after the grant.
     */
    public static void startRecord(String path) {
        Log.v("[AudioRecorderUtil]", "util startRecord:"+path);

        Context context = Cocos2dxApp.getContext();
        if(ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)!=
                PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions((Cocos2dxApp)context,
                    new String[]{Manifest.permission.RECORD_AUDIO},1234);
        }else{
            if (mAudioRecorderUtil == null) mAudioRecorderUtil = new AudioRecorderUtil();
            mAudioRecorderUtil.startRecord(path);
        }
    }

    public static void stopRecord() {
        Log.v("[AudioRecorderUtil]", "util stopRecord");
        // stopRecord and cancelRecord do nothing if no recorder has been created yet by
        // startRecord or playVoice.
        if(mAudioRecorderUtil == null) return;
        mAudioRecorderUtil.stopRecord();
    }

    public static void cancelRecord() {
        Log.v("[AudioRecorderUtil]", "util cancelRecord");
        if(mAudioRecorderUtil == null) return;
        mAudioRecorderUtil.cancelRecord();
    }

    protected static int playVoiceCompletedCallback = -1;

    /**
     * Replaces any pending completion callback, then plays path through the shared recorder
     * instance, creating it if needed.
     */
    public static void playVoice(String path,int callback) {
        Log.v("[AudioRecorderUtil]", "util playVoice");
        if (mAudioRecorderUtil == null) mAudioRecorderUtil = new AudioRecorderUtil();
        if (playVoiceCompletedCallback != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(playVoiceCompletedCallback);
            playVoiceCompletedCallback = -1;
        }
        Util.playVoiceCompletedCallback = callback;

        mAudioRecorderUtil.playVoice(path,new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.v("[playVoice]", "playVoiceCompletedCallback");
                Cocos2dxApp.getContext().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the current field when the runnable runs, not the handle captured
                        // at play time. A newer playVoice's callback therefore receives the
                        // "success" from an earlier playback that completes later.
                        if (playVoiceCompletedCallback != -1) {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(playVoiceCompletedCallback,"success");
                        }
                    }
                });
            }
        });
    }
}
