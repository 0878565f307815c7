// Stand-in for Minecraft's SystemReport: ordered name/value details of a crash report.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class SystemReport {
    private final Map<String, String> entries = new LinkedHashMap<>();

    public void setDetail(String name, String value) { entries.put(name, value); }

    public void appendToCrashReportString(StringBuilder builder) {
        builder.append("-- System Details --\nDetails:");
        entries.forEach((name, value) -> builder.append("\n\t").append(name).append(": ").append(value));
    }
}
