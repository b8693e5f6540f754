// Stand-in for the libxposed service's XposedService: what the framework offers the module's own
// app once bound. host.LocalFramework implements it on this machine.
package io.github.libxposed.service;

import android.content.SharedPreferences;

import java.util.List;

public interface XposedService {
    int getApiVersion();

    List<String> getScope();

    List<HookedTarget> getRunningTargets();

    void requestScope(List<String> packages, OnScopeEventListener listener);

    SharedPreferences getRemotePreferences(String group);

    interface OnScopeEventListener {
        void onScopeRequestApproved(List<String> approved);

        void onScopeRequestFailed(String message);
    }
}
