// Stand-in for the Cocos2d-x network helper, which no registry serves: it only keeps the context.
package org.cocos2dx.utils;

import android.content.Context;

public class PSNetwork {
    static Context mContext;

    public static void init(Context context) {
        mContext = context;
    }
}
