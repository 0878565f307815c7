// Stand-in for NeoForge's CrashReportExtender: adds the mod loader's part to a crash report's system details.
package net.neoforged.neoforge.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.SystemReport;

public final class CrashReportExtender {
    private static final List<Consumer<SystemReport>> EXTENDERS = new ArrayList<>();

    private CrashReportExtender() {}

    // Mods add their own system-report details here (e.g. the AllTheLeaks stand-in).
    public static void register(Consumer<SystemReport> extender) {
        EXTENDERS.add(extender);
    }

    /** Called from CrashReport.getDetails: runs every registered extender. */
    public static void extendSystemReport(SystemReport report) {
        // Adds none of NeoForge's own loader details, only what registered extenders add.
        for (Consumer<SystemReport> extender : EXTENDERS) extender.accept(report);
    }
}
