// Stand-in for AllTheLeaks' PsApi: trims the process working set (counted here, no OS call).
package dev.uncandango.alltheleaks.api.windows;

public final class PsApi {
    public static int trims;

    private PsApi() {
    }

    // Target of AllTheLeaksCrashMixin (HEAD, cancellable).
    public static boolean EmptyWorkingSetOfCurrentProcess() {
        trims++;
        return true;
    }
}
