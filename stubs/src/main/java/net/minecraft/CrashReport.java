// Stand-in for Minecraft's CrashReport: a title, the exception and a system report.
package net.minecraft;

import net.neoforged.neoforge.logging.CrashReportExtender;

public class CrashReport {
    private final String title;
    private final Throwable exception;
    private final SystemReport systemReport = new SystemReport();

    public CrashReport(String title, Throwable exception) {
        this.title = title;
        this.exception = exception;
    }

    public Throwable getException() { return exception; }

    // Mixin target (UltraCrashReportMixin): NeoForge extends the system report here, as in the game.
    public void getDetails(StringBuilder builder) {
        builder.append("Description: ").append(title).append('\n');
        CrashReportExtender.extendSystemReport(systemReport);
        systemReport.appendToCrashReportString(builder);
    }
}
