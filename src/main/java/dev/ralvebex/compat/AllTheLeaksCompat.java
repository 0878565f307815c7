package dev.ralvebex.compat;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/** Marks crash reports whose failure originates in panel code. */
public final class AllTheLeaksCompat {
    /**
     * Per-thread flag, so a report running on one thread never marks reports on other threads;
     * only extendReport sets it.
     */
    private static final ThreadLocal<Boolean> ULTRA_REPORT = new ThreadLocal<>();
    private static final AtomicLong SKIPPED_TRIMS = new AtomicLong();

    private AllTheLeaksCompat() {
    }

    /** Number of working-set trims skipped while a panel report was active. */
    public static long skippedWorkingSetTrims() {
        return SKIPPED_TRIMS.get();
    }

    /**
     * Returns true and counts the skip only while this thread is inside a panel report; otherwise
     * the trim proceeds.
     */
    public static boolean skipWorkingSetTrim() {
        if (!isPanelReport()) return false;
        SKIPPED_TRIMS.incrementAndGet();
        return true;
    }

    /** Whether the crash reporter is evaluating a panel-created failure. */
    public static boolean isPanelReport() {
        return Boolean.TRUE.equals(ULTRA_REPORT.get());
    }

    /** Detects panel work anywhere in the bounded throwable graph without touching callers. */
    public static boolean isUltraFailure(Throwable failure) {
        // Identity set, so a throwable reached twice through causes or suppressed lists is scanned
        // once and cycles end.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayDeque<Throwable> pending = new ArrayDeque<>();
        if (failure != null) pending.add(failure);
        // Stops after 64 distinct throwables, which bounds the work on very large cause graphs; a
        // null failure gives false.
        while (!pending.isEmpty() && seen.size() < 64) {
            Throwable current = pending.remove();
            if (!seen.add(current)) continue;
            for (StackTraceElement frame : current.getStackTrace()) {
                String owner = frame.getClassName();
                if (owner.startsWith("dev.ralvebex.panel.")
                        || owner.startsWith("dev.ralvebex.module.")
                        || owner.startsWith("dev.ralvebex.gear.")) return true;
            }
            if (current.getCause() != null) pending.add(current.getCause());
            for (Throwable suppressed : current.getSuppressed()) pending.add(suppressed);
        }
        return false;
    }

    /** Runs the original report with the panel flag set when the failure comes from panel code. */
    public static void extendReport(Throwable failure, Runnable original) {
        if (!isUltraFailure(failure)) { original.run(); return; }
        // The previous value is kept so a nested call leaves the outer report still marked.
        Boolean previous = ULTRA_REPORT.get();
        ULTRA_REPORT.set(true);
        try {
            original.run();
        } finally {
            // Removes the entry rather than storing null, so no value stays on the thread after
            // the outermost report.
            if (previous == null) ULTRA_REPORT.remove();
            else ULTRA_REPORT.set(previous);
        }
    }
}
