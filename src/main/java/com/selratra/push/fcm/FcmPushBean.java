package com.selratra.push.fcm;

import com.selratra.base.framework.IBean;

/** Firebase push's place in the activity's lifecycle; nothing calls the Firebase SDK yet. */
public class FcmPushBean implements IBean {
}
