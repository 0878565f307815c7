// Stand-in for AllTheLeaks' mod entry: while a crash report's system details are built, it trims the working set and reports the result.
package dev.uncandango.alltheleaks;

import dev.uncandango.alltheleaks.api.windows.PsApi;

import net.neoforged.neoforge.logging.CrashReportExtender;

public final class AllTheLeaks {
    public AllTheLeaks() {
        CrashReportExtender.register(report -> report.setDetail("AllTheLeaks working set",
                PsApi.EmptyWorkingSetOfCurrentProcess() ? "trimmed" : "kept"));
    }
}
