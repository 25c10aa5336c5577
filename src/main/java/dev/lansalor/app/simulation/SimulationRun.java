/*
 * Models one preview's lifecycle. SimulationStore creates each run as RUNNING at 0 ms, and callers
 * replace it with the copies that advance and cancel return, then save those. progress and phase
 * derive display values from elapsedMs alone.
 */
package dev.lansalor.app.simulation;

import java.util.Collections;
import java.util.List;

/** One saved preview. Immutable: every change returns a new copy. */
public final class SimulationRun {
    public enum State { RUNNING, COMPLETED, CANCELLED }

    /** How long a preview runs. */
    public static final long DURATION_MS = 6000;

    public final String id;
    public final String packageName;
    public final String appLabel;
    public final String actionId;
    public final List<String> options;
    public final State state;
    public final long createdAt;
    public final long elapsedMs;

    public SimulationRun(String id, String packageName, String appLabel, String actionId,
                         List<String> options, State state, long createdAt, long elapsedMs) {
        this.id = id;
        this.packageName = packageName;
        this.appLabel = appLabel;
        this.actionId = actionId;
        // The list is wrapped, not copied, so the list passed in must not change afterwards.
        // SimulationStore always hands over a fresh list.
        this.options = Collections.unmodifiableList(options);
        this.state = state;
        this.createdAt = createdAt;
        this.elapsedMs = elapsedMs;
    }

    /**
     * Sets the elapsed time of a running preview, which completes at DURATION_MS. A finished one
     * is returned unchanged.
     */
    public SimulationRun advance(long elapsed) {
        if (state != State.RUNNING) return this;
        // elapsed is clamped to 0..DURATION_MS, and reaching the end completes the run. Example:
        // 7000 becomes 6000 and COMPLETED, while -5 becomes 0 and stays RUNNING.
        long value = Math.max(0, Math.min(DURATION_MS, elapsed));
        return new SimulationRun(id, packageName, appLabel, actionId, options,
                value == DURATION_MS ? State.COMPLETED : State.RUNNING, createdAt, value);
    }

    /** Ends a running preview where it stands; a finished one is returned unchanged. */
    public SimulationRun cancel() {
        if (state != State.RUNNING) return this;
        return new SimulationRun(id, packageName, appLabel, actionId, options, State.CANCELLED,
                createdAt, elapsedMs);
    }

    /** 0 to 100. */
    public int progress() {
        // Example: 1500 ms gives 1500 * 100 / 6000 = 25.
        return (int) (elapsedMs * 100 / DURATION_MS);
    }

    /** 0 to 5, one a second. */
    public int phase() {
        // Six one-second phases over 6000 ms; the min keeps a finished run at 5 instead of 6.
        // Example: 5999 ms gives 5, and 6000 ms gives 6 before the cap brings it to 5.
        return (int) Math.min(5, elapsedMs * 6 / DURATION_MS);
    }
}
