/*
 * Lets one panel module report a temporary face and turn. While a Mount is active, face, turn and
 * preview answer from it for that exact panel and module; other queries use the panel's own data.
 */
package dev.ralvebex.client;

import dev.ralvebex.panel.StockPanelSupport;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.core.Direction;

/** Overrides the reported orientation of one panel module while it is the active mount. */
public final class InstrumentRenderContext {
    /**
     * One static mount shared by every caller.
     */
    private static Mount active;

    public record Mount(AbstractPanelBlockEntity panel, Module module, Direction face, int turn) {
    }

    private InstrumentRenderContext() {
    }

    /**
     * Returns the previous mount so a caller can restore it afterwards, which allows nested use.
     */
    public static Mount set(Mount next) {
        Mount old = active;
        active = next;
        return old;
    }

    private static boolean matches(AbstractPanelBlockEntity panel, Module module) {
        // Compared by reference, so only the same panel and module instances match.
        return active != null && active.panel() == panel && active.module() == module;
    }

    public static Direction face(AbstractPanelBlockEntity panel, Module module) {
        // For stock panels, the face is the direction nearest the module matrix column m10, m11,
        // m12, which is the module's transformed Y axis.
        return matches(panel, module) ? active.face() : panel instanceof UltraPanelBlockEntity ultra
                ? ultra.face(module)
                : Direction.getNearest(
                        StockPanelSupport.matrix(panel, module).m10(),
                        StockPanelSupport.matrix(panel, module).m11(),
                        StockPanelSupport.matrix(panel, module).m12());
    }

    public static int turn(AbstractPanelBlockEntity panel, Module module) {
        return matches(panel, module) ? active.turn()
                : panel instanceof UltraPanelBlockEntity ultra
                        ? ultra.turn(module)
                        : StockPanelSupport.turn(panel, module);
    }

    public static boolean preview(AbstractPanelBlockEntity panel, Module module) {
        return matches(panel, module);
    }
}
