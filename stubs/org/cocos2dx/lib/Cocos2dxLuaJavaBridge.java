// Stand-in for the Cocos2d-x Lua-Java bridge, which no registry serves: there is no Lua VM here,
// so each call to a Lua function is recorded as "handle <- text" for the console and the tests.
// Lua runs on the GL thread, here the main thread; a call from another thread is marked.
package org.cocos2dx.lib;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cocos2dxLuaJavaBridge {
    /** Every call to a Lua function, in order, as "handle <- text" ("... (off the GL thread)"). */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    /** Every Lua function handle released, in order. */
    public static final List<Integer> released = new CopyOnWriteArrayList<>();

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        calls.add(luaFunctionId + " <- " + value
                + (Looper.myLooper() == Looper.getMainLooper() ? "" : " (off the GL thread)"));
        // Always 0 here, whereas Cocos2d-x returns the called Lua function's result.
        return 0;
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        // The handle is only recorded, not freed from any Lua registry.
        released.add(luaFunctionId);
        return 0;
    }
}
