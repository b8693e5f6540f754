// Stand-in for the libxposed service's HookedTarget: a running process that the framework hooked.
package io.github.libxposed.service;

public final class HookedTarget {
    public enum State { UP_TO_DATE, STALE }

    private final String processName;
    private final State state;

    public HookedTarget(String processName, State state) {
        this.processName = processName;
        this.state = state;
    }

    public String getProcessName() {
        return processName;
    }

    public State getState() {
        return state;
    }
}
