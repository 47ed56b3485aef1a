/*
 * Keeps an ordered list of beans and hands each activity lifecycle call to all of them, in the
 * order they were added. The activity drives the dispatch methods, and beans join or leave through
 * add and remove. The list is the only state.
 */
package com.selratra.base.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The activity's beans in the order they were added. Each lifecycle call is handed to every bean;
 * a bean may add or remove beans while a call is handed on.
 */
public class BeanManager {

    /**
     * A copy-on-write list, so each loop walks a snapshot. A bean added or removed during a call
     * neither throws nor changes that call; the change only takes effect from the next call. Tests
     * read this field directly.
     */
    protected List<IBean> beans = new CopyOnWriteArrayList<>();

    public void add(IBean bean) {
        // Duplicates are kept, so a bean added twice gets every call twice.
        beans.add(bean);
    }

    public void remove(IBean bean) {
        beans.remove(bean);
    }

    public void onCreate(Activity activity, Bundle bundle) {
        for (IBean bean : beans) bean.onCreate(activity, bundle);
    }

    public void onStart(Activity activity) {
        for (IBean bean : beans) bean.onStart(activity);
    }

    public void onRestart(Activity activity) {
        for (IBean bean : beans) bean.onRestart(activity);
    }

    public void onResume(Activity activity) {
        for (IBean bean : beans) bean.onResume(activity);
    }

    public void onPause(Activity activity) {
        for (IBean bean : beans) bean.onPause(activity);
    }

    public void onStop(Activity activity) {
        for (IBean bean : beans) bean.onStop(activity);
    }

    public void onDestroy(Activity activity) {
        for (IBean bean : beans) bean.onDestroy(activity);
    }

    public void onSaveInstanceState(Activity activity, Bundle bundle) {
        for (IBean bean : beans) bean.onSaveInstanceState(activity, bundle);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (IBean bean : beans) bean.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (IBean bean : beans) bean.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
