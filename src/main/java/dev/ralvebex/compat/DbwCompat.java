/*
 * Publishes panel state to Drive By Wire on the server side when that mod and its bridge method
 * are present, and ticks the Sable cable compat on every server call either way. Detection runs
 * once, and the only reference to the Drive By Wire type sits in its own nested class, which is
 * used only after the check passes.
 */
package dev.ralvebex.compat;

import edn.stratodonut.drivebywire.compat.dashpanels.DashpanelsWireSource;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

import org.slf4j.LoggerFactory;

/** Hard-references Drive By Wire's bridge only after its mod and entry point were present. */
public final class DbwCompat {
    private DbwCompat() {}

    private static final class Availability {
        /**
         * detect() runs when PRESENT is first read, and its result then stays fixed.
         */
        static final boolean PRESENT = detect();

        private static boolean detect() {
            // Without the mod loaded, Class.forName is never reached.
            if (!ModList.get().isLoaded("drivebywire")) return false;
            try {
                Class<?> bridge = Class.forName("edn.stratodonut.drivebywire.compat.dashpanels.DashpanelsWireSource",
                        false, DbwCompat.class.getClassLoader());
                // Check the exact entry point without initializing the class
                bridge.getMethod("update", Level.class, AbstractPanelBlockEntity.class);
                return true;
            } catch (ClassNotFoundException | NoSuchMethodException | LinkageError missing) {
                LoggerFactory.getLogger(DbwCompat.class).info(
                        "Drive By Wire has no compatible DashPanels bridge; optional publishing is disabled.");
                return false;
            }
        }
    }

    public static void tick(Level level, AbstractPanelBlockEntity panel) {
        if (!level.isClientSide) {
            if (Availability.PRESENT) Bridge.publish(level, panel);
            // Runs whether or not Drive By Wire is present.
            SableCableCompat.tick(level, panel);
        }
    }

    private static final class Bridge {
        static void publish(Level level, AbstractPanelBlockEntity panel) {
            DashpanelsWireSource.update(level, panel);
        }
    }
}
