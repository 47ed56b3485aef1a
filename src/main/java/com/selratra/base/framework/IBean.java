/*
 * Lifecycle calls a bean can receive, each with an empty default, so a bean that overrides nothing
 * ignores all of them.
 */
package com.selratra.base.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A part of the activity that follows its lifecycle. BeanManager hands each call on; a bean
 * overrides only the calls it needs.
 */
public interface IBean {

    default void onCreate(Activity activity, Bundle bundle) {}

    default void onStart(Activity activity) {}

    default void onRestart(Activity activity) {}

    default void onResume(Activity activity) {}

    default void onPause(Activity activity) {}

    default void onStop(Activity activity) {}

    default void onDestroy(Activity activity) {}

    default void onSaveInstanceState(Activity activity, Bundle bundle) {}

    default void onRestoreInstanceState(Activity activity, Bundle bundle) {}

    default void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}

    /**
     * This is the only call without the activity; a bean that needs one here keeps the activity it
     * got in onCreate.
     */
    default void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
}
