package com.selratra.social.facebook;

import com.selratra.base.framework.IBean;

/** Facebook's place in the activity's lifecycle; nothing calls the Facebook SDK yet. */
public class FacebookBean implements IBean {
}
