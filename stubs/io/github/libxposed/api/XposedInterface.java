// Stand-in for the libxposed API's XposedInterface (the framework's side of a module), with only the
// members this project calls. host.LocalFramework implements it on this machine.
package io.github.libxposed.api;

import android.content.SharedPreferences;

import java.lang.reflect.Method;

public interface XposedInterface {
    /** Starts a hook of origin; the hook takes effect once intercept is given. */
    HookBuilder hook(Method origin);

    void log(String message);

    SharedPreferences getRemotePreferences(String group);

    interface HookBuilder {
        HookBuilder setId(String id);

        void intercept(Hooker hooker);
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    /** One call of a hooked method; proceed runs the next hook, and the original after the last. */
    interface Chain {
        Object getThisObject();

        Object getArg(int index);

        Object proceed() throws Throwable;
    }
}
