/*
 * Main Cocos2d-x activity, which owns the threads, the wake lock and the plug-in "beans" of the
 * app. onCreate reads the launch intent and initialises the native helpers. It then starts a
 * background HandlerThread and builds a BeanManager holding the Facebook, FCM and permissions
 * beans. Every later lifecycle callback calls super first and then forwards to the manager, so
 * onCreate must run before them. The isResume flag and the resumeCallbacks queue let runOnResume
 * defer work until onResume. A screen wake lock is held from onResume until onPause.
 */
package com.selratra.base.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.util.Log;

import com.selratra.base.util.PermissionsBean;
import com.selratra.base.util.Util;
import com.selratra.payment.iab.IabBean;
import com.selratra.push.fcm.FcmPushBean;
import com.selratra.social.facebook.FacebookBean;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.utils.PSNative;
import org.cocos2dx.utils.PSNetwork;

public class Cocos2dxApp extends Cocos2dxActivity {
	public static final String TAG = Cocos2dxApp.class.getSimpleName();
    /**
     * Static and replaced by each onCreate from the "messageCode" intent extra; it is null when
     * the extra is absent.
     */
    protected static String messageCode;

	/** Tasks waiting for the activity to resume; guarded by its own monitor. */
    protected List<Runnable> resumeCallbacks = new ArrayList<>();
    /**
     * Set true at the start of onResume and false in onPause, onStop and onDestroy; runOnResume
     * reads it to choose between running a task now and queueing it.
     */
    protected boolean isResume = false;

	protected PowerManager powerManager;
	protected PowerManager.WakeLock wakeLock;
	protected Handler mainHandler;
	protected Handler backgroundHandler;
	protected HandlerThread backgroundThread;
	protected FacebookBean facebookBean;
	protected FcmPushBean fcmPushBean;
	protected PermissionsBean permissionsBean;
	protected IabBean iabBean;
	/**
	 * Static, so getBeanManager returns the manager built by the most recent onCreate.
	 */
	protected static BeanManager beanManager;

	public static Cocos2dxApp getContext() {
		// Casts whatever activity Cocos2dxActivity holds; a different activity type there would
		// throw ClassCastException.
		return (Cocos2dxApp)Cocos2dxActivity.getContext();
	}

	public static String getMessageCode() {
		return messageCode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

        messageCode = getIntent().getStringExtra("messageCode");
        // The query is forwarded only when the launch URI and its query both exist, e.g. a query
        // "a=1&b=2" reaches Util as that string.
        if (getIntent().getData() != null && getIntent().getData().getQuery() != null) {
            Util.setBrowserQueryString(getIntent().getData().getQuery());
        }

        PSNative.init(this);
		PSNetwork.init(this);

		// The overridden run installs the process-wide default uncaught-exception handler when
		// this thread starts. It logs the thread id and name, then hands off to the previous
		// default handler if there was one.
		backgroundThread = new HandlerThread(getClass().getName()+".backgroundThread") {
			@Override
			public void run() {
				final Thread.UncaughtExceptionHandler uncaughtExceptionHandler =
						Thread.getDefaultUncaughtExceptionHandler();

				Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread thread, Throwable throwable) {
						Log.e(TAG, "Thread(" + thread.getId() + ")[" + thread.getName() + "] uncaught exception:"
										+ throwable.getMessage(), throwable);
						if(uncaughtExceptionHandler!=null)
							uncaughtExceptionHandler.uncaughtException(thread, throwable);
					}
				});
				super.run();
			}
		};
        backgroundThread.start();
        // getLooper waits until the started thread has created its looper, so start() must come
        // first.
        backgroundHandler = new Handler(backgroundThread.getLooper());
        backgroundHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "backgroundHandler " + Thread.currentThread().getId());
			}
		});

        PSNative.init(this);
        mainHandler = new Handler(getMainLooper());
        Log.d(TAG, "mainHandler " + Thread.currentThread().getId());

		beanManager = new BeanManager();
		facebookBean = new FacebookBean();
		beanManager.add(facebookBean);
		fcmPushBean = new FcmPushBean();
		beanManager.add(fcmPushBean);
		permissionsBean = new PermissionsBean();
		beanManager.add(permissionsBean);
		// Only the beans added above are in the manager when onCreate is forwarded; an IabBean is
		// added later by initIabBean.
		beanManager.onCreate(this, savedInstanceState);
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);

        // Requests an RGB 5-6-5 surface with no alpha, a 16-bit depth buffer and an 8-bit stencil
        // buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		return glSurfaceView;
	}

    @Override
    protected void onPause() {
    	Log.d(TAG, "onPause");
        isResume = false;
        super.onPause();

        // Releasing a lock that is no longer held throws a RuntimeException, so any failure is
        // logged instead of ending onPause.
        try {
            if(wakeLock!=null)
                wakeLock.release();
        } catch(Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

		beanManager.onPause(this);
    }

    @Override
    protected void onResume() {
    	Log.d(TAG, "onResume");
        isResume = true;
        super.onResume();

    	//Runs tasks that were waiting for the activity to resume.
        Runnable runnable = null;
        // Removes one task at a time under the lock and runs it outside the lock, so a task may
        // call runOnResume without deadlocking. Each task is posted to the background thread 48 ms
        // later, or run inline if there is no background handler. An empty queue ends the loop at
        // once.
        while(true) {
        	synchronized (resumeCallbacks) {
                if(resumeCallbacks.isEmpty())
                    break;
                runnable = resumeCallbacks.remove(0);
			}
            if(runnable!=null) {
                if(backgroundHandler!=null)
                    backgroundHandler.postDelayed(runnable, 48);
                else {
                    runnable.run();
                }
            }
        }

        try {
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A new lock object replaces the field on each resume. SCREEN_BRIGHT keeps the screen
            // on while the activity is resumed, and ON_AFTER_RELEASE restarts the screen timeout
            // when onPause releases it.
            wakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
            wakeLock.acquire();
        } catch(Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

		beanManager.onResume(this);
    }

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
        isResume = false;
		super.onStop();

		beanManager.onStop(this);
	}

    @Override
    protected void onDestroy() {
    	Log.d(TAG, "onDestroy");
        isResume = false;
        // Quitting the looper drops any messages still pending, including tasks posted by the
        // onResume drain that have not yet run.
        backgroundThread.quit();
        backgroundThread = null;
		super.onDestroy();

		beanManager.onDestroy(this);
    }
    
    public Handler getBackgroundHandler() {
    	return backgroundHandler;
    }
    
    public Handler getMainHandler() {
    	return mainHandler;
    }

    public FacebookBean getFacebookBean() {
    	// Logs when onCreate has not yet set the bean, and still returns null in that case.
    	if(facebookBean==null)
    		Log.d(TAG, "FacebookBean not initialize.");
        return facebookBean;
    }

    /**
     * When resumed, runs the task at once on the caller's thread; otherwise it queues the task,
     * and onResume later sends it to the background thread.
     */
    public void runOnResume(Runnable runnable) {
        // The flag is read under the queue's lock, so a task is not queued after onResume's drain.
        synchronized(resumeCallbacks) {
            if(!isResume) {
                resumeCallbacks.add(runnable);
                return;
            }
        }
        runnable.run();
    }

    /** usage:  runOnGLThreadDelay(Runnable, Millis)*/
    public void runOnGLThreadDelay(final Runnable runnable, final long delayMillis){
        // The main handler waits delayMillis, then hands the task to runOnGLThread, so it runs on
        // the GL thread no sooner than the delay. Nothing is scheduled when getContext returns
        // null.
        final Cocos2dxApp context = Cocos2dxApp.getContext();
        if(context != null) {
            context.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    context.runOnGLThread(runnable);
                }
            }, delayMillis);
        }
    }

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Relies on onCreate having assigned beanManager.
		beanManager.onStart(this);
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		beanManager.onRestart(this);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		beanManager.onSaveInstanceState(this, savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		beanManager.onActivityResult(this, requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Unlike the other forwarded callbacks, this one does not pass the activity.
		beanManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public BeanManager getBeanManager() {
		return beanManager;
	}
	
	public FcmPushBean getFcmPushBean() {
		 if(fcmPushBean==null)
	    		Log.d(TAG, "FcmPushBean not initialize.");
		 return fcmPushBean;
	}
	
	public void initIabBean(String publicKey) {
		// Each call creates a new IabBean with this key and the flag true, and replaces the field.
		iabBean = new IabBean(publicKey, true);
		beanManager.add(iabBean);
	}
	
	public IabBean getIabBean() {
		 if(iabBean==null)
	    		Log.d(TAG, "IabBean not initialize.");
		 return iabBean;
	}

	public PermissionsBean getPermissionsBean() {
		 if(permissionsBean==null) {
			 Log.d(TAG, "permissionsBean not initialize.");
		 }
		 return permissionsBean;
	}
}
