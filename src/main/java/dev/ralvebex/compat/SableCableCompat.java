/*
 * Calls the Drive By Sable DashPanels cable bridge on each server-side panel tick when that mod is
 * loaded. It resolves the bridge's static tick method once through a method handle and does
 * nothing when the bridge cannot be found.
 */
package dev.ralvebex.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

import org.slf4j.LoggerFactory;

public final class SableCableCompat {
    private SableCableCompat() {
    }

    /**
     * Holder class: TICK is looked up when Api is first used, on the first call of tick.
     */
    private static final class Api {
        static final MethodHandle TICK = find();

        static MethodHandle find() {
            // Returns null without logging when the mod is absent. A lookup that fails while the
            // mod is loaded logs a warning and also returns null.
            if (!ModList.get().isLoaded("drivebysable")) return null;
            try {
                return MethodHandles.publicLookup().findStatic(
                    Class.forName("edn.lakeopossmc.drivebysable.compat.dashpanels.DashPanelCableBridge"),
                    "tick", MethodType.methodType(void.class, Level.class, BlockPos.class,
                        AbstractPanelBlockEntity.class));
            } catch (ReflectiveOperationException | LinkageError e) {
                LoggerFactory.getLogger(SableCableCompat.class)
                    .warn("Drive By Sable DashPanels bridge is unavailable", e);
                return null;
            }
        }
    }

    public static void tick(Level level, AbstractPanelBlockEntity panel) {
        if (level.isClientSide || Api.TICK == null) return;
        try {
            // invokeExact needs the static argument types to match the looked-up (Level, BlockPos,
            // AbstractPanelBlockEntity)void signature exactly. Unchecked exceptions are rethrown
            // unchanged, and checked ones are wrapped.
            Api.TICK.invokeExact(level, panel.getBlockPos(), panel);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException("Drive By Sable panel publishing failed", e);
        }
    }
}
