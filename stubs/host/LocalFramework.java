// Stand-in for the Xposed framework on this machine (not the real one, which hooks other apps'
// processes on a device). It plays both of the framework's sides in one JVM: it creates the modules of
// META-INF/xposed/java_init.list, records their hooks and runs a hooked method through its chain when
// the host's part calls it (proceed invokes the original by reflection); and it is the service that the
// module's app binds through XposedServiceHelper, with a scope, running targets, scope requests that
// the host's part approves or refuses, and remote preferences kept in a Context's SharedPreferences,
// which both sides share.
package host;

import android.content.Context;
import android.content.SharedPreferences;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.service.HookedTarget;
import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocalFramework implements XposedInterface, XposedService {
    public static final int API_VERSION = 102;

    private final Context context;
    private final List<XposedModule> modules = new ArrayList<>();
    private final Map<Method, List<Hooker>> hooks = new LinkedHashMap<>();
    private final List<String> scope = new CopyOnWriteArrayList<>();
    private final List<HookedTarget> running = new CopyOnWriteArrayList<>();
    private List<String> requested;
    private OnScopeEventListener requester;

    /** The context's SharedPreferences keep the remote preferences. */
    public LocalFramework(Context context) {
        this.context = context;
    }

    /** Creates the modules that META-INF/xposed/java_init.list names, as the framework does at boot. */
    public List<XposedModule> loadModules() throws Exception {
        ClassLoader loader = LocalFramework.class.getClassLoader();
        try (BufferedReader list = new BufferedReader(new InputStreamReader(
                loader.getResourceAsStream("META-INF/xposed/java_init.list"), StandardCharsets.UTF_8))) {
            for (String name; (name = list.readLine()) != null; ) {
                if (name.trim().isEmpty()) continue;
                modules.add((XposedModule) loader.loadClass(name.trim())
                        .getConstructor(XposedInterface.class).newInstance(this));
            }
        }
        return modules;
    }

    /** A process of pkg starts, in place of any that ran before: the modules hear of it when pkg is in the scope. */
    public boolean loadPackage(String pkg, ClassLoader classLoader) {
        if (!scope.contains(pkg)) return false;
        XposedModule.PackageLoadedParam param = new XposedModule.PackageLoadedParam() {
            @Override
            public String getPackageName() {
                return pkg;
            }

            @Override
            public ClassLoader getClassLoader() {
                return classLoader;
            }
        };
        for (XposedModule module : modules) module.onPackageLoaded(param);
        running.removeIf(target -> target.getProcessName().equals(pkg));
        running.add(new HookedTarget(pkg, HookedTarget.State.UP_TO_DATE));
        return true;
    }

    /** The module was replaced while its targets run: their hooks are stale until they restart. */
    public void moduleUpdated() {
        List<HookedTarget> old = new ArrayList<>(running);
        running.clear();
        for (HookedTarget target : old) running.add(new HookedTarget(target.getProcessName(), HookedTarget.State.STALE));
    }

    /** Calls method as the hooked process would, through every hook on it. */
    public Object call(Method method, Object thisObject, Object... args) throws Throwable {
        List<Hooker> chain;
        synchronized (hooks) {
            chain = new ArrayList<>(hooks.getOrDefault(method, new ArrayList<>()));
        }
        return new Call(chain, 0, method, thisObject, args).proceed();
    }

    public void addScope(String pkg) {
        if (!scope.contains(pkg)) scope.add(pkg);
    }

    /** Binds the service to the module's app. */
    public void bind() {
        XposedServiceHelper.bind(this);
    }

    public void die() {
        XposedServiceHelper.died(this);
    }

    /** Answers the scope request that waits: approved packages join the scope. */
    public void answerScopeRequest(boolean approve) {
        List<String> packages = requested;
        OnScopeEventListener listener = requester;
        requested = null;
        requester = null;
        if (listener == null) return;
        if (!approve) {
            listener.onScopeRequestFailed("refused");
            return;
        }
        for (String pkg : packages) addScope(pkg);
        listener.onScopeRequestApproved(packages);
    }

    @Override
    public HookBuilder hook(Method origin) {
        return new HookBuilder() {
            @Override
            public HookBuilder setId(String id) {
                return this;
            }

            @Override
            public void intercept(Hooker hooker) {
                synchronized (hooks) {
                    hooks.computeIfAbsent(origin, key -> new ArrayList<>()).add(hooker);
                }
            }
        };
    }

    @Override
    public void log(String message) {
        System.out.println("[framework] " + message);
    }

    @Override
    public SharedPreferences getRemotePreferences(String group) {
        return context.getSharedPreferences("remote_" + group, Context.MODE_PRIVATE);
    }

    @Override
    public int getApiVersion() {
        return API_VERSION;
    }

    @Override
    public List<String> getScope() {
        return new ArrayList<>(scope);
    }

    @Override
    public List<HookedTarget> getRunningTargets() {
        return new ArrayList<>(running);
    }

    @Override
    public void requestScope(List<String> packages, OnScopeEventListener listener) {
        requested = packages;
        requester = listener;
    }

    private static final class Call implements Chain {
        private final List<Hooker> chain;
        private final int index;
        private final Method method;
        private final Object thisObject;
        private final Object[] args;

        Call(List<Hooker> chain, int index, Method method, Object thisObject, Object[] args) {
            this.chain = chain;
            this.index = index;
            this.method = method;
            this.thisObject = thisObject;
            this.args = args;
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }

        @Override
        public Object getArg(int index) {
            return args[index];
        }

        @Override
        public Object proceed() throws Throwable {
            if (index < chain.size()) {
                return chain.get(index).intercept(new Call(chain, index + 1, method, thisObject, args));
            }
            try {
                method.setAccessible(true);
                return method.invoke(thisObject, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
