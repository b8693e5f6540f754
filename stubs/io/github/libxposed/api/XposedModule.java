// Stand-in for the libxposed API's module base class: the framework creates each class named in
// META-INF/xposed/java_init.list with its XposedInterface and reports every package it loads.
package io.github.libxposed.api;

public abstract class XposedModule {
    protected final XposedInterface framework;

    protected XposedModule(XposedInterface framework) {
        this.framework = framework;
    }

    public void onPackageLoaded(PackageLoadedParam param) {
    }

    public interface PackageLoadedParam {
        String getPackageName();

        ClassLoader getClassLoader();
    }
}
