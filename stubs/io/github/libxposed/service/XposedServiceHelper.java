// Stand-in for the libxposed service's XposedServiceHelper: tells the registered listeners when the
// framework's service binds or dies. On this machine host.LocalFramework says when.
package io.github.libxposed.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedServiceHelper {
    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    private static final List<OnServiceListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static XposedService bound;

    private XposedServiceHelper() {
    }

    /** A listener that registers after the binding hears of it at once. */
    public static synchronized void registerListener(OnServiceListener listener) {
        LISTENERS.add(listener);
        if (bound != null) listener.onServiceBind(bound);
    }

    /** Called by the framework's side. */
    public static synchronized void bind(XposedService service) {
        bound = service;
        for (OnServiceListener listener : LISTENERS) listener.onServiceBind(service);
    }

    /** Called by the framework's side. */
    public static synchronized void died(XposedService service) {
        if (bound == service) bound = null;
        for (OnServiceListener listener : LISTENERS) listener.onServiceDied(service);
    }
}
