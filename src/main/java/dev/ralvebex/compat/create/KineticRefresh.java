/*
 * Defers kinetic speed callbacks and client sync packets while run executes an update on the
 * current thread, then replays each once after the update ends. capture and deferPacket record
 * only while a batch is active; otherwise they return false and the caller handles things
 * immediately, as speedChanged does. Nested run calls join the outer batch, so the flush happens
 * only at the outermost level.
 */
package dev.ralvebex.compat.create;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Coalesces speed callbacks and client packets per initiating thread. */
public final class KineticRefresh {
    private static final class Batch {
        final Map<KineticBlockEntity, Float> changes = new LinkedHashMap<>();
        final Set<KineticBlockEntity> packets = new LinkedHashSet<>();
    }

    private static final ThreadLocal<Batch> ACTIVE = new ThreadLocal<>();
    private KineticRefresh() { }

    public static boolean capture(Object entity, float previous) {
        Batch batch = ACTIVE.get();
        if (batch == null) return false;
        KineticBlockEntity kinetic = (KineticBlockEntity)entity;
        // putIfAbsent keeps the speed from before the first change, so changes 0, 8, 16 within one
        // batch leave 0 stored and produce one callback.
        batch.changes.putIfAbsent(kinetic, previous);
        kinetic.setChanged();
        return true;
    }

    public static void speedChanged(KineticBlockEntity entity, float previous) {
        if (!capture(entity, previous)) entity.onSpeedChanged(previous);
    }

    public static boolean deferPacket(Object entity) {
        Batch batch = ACTIVE.get();
        if (batch == null || !(entity instanceof KineticBlockEntity kinetic)) return false;
        batch.packets.add(kinetic);
        return true;
    }

    public static void run(Runnable update) {
        if (ACTIVE.get() != null) {
            update.run();
            return;
        }
        Batch batch = new Batch();
        ACTIVE.set(batch);
        try {
            update.run();
        } finally {
            // The batch is detached before flushing, so callbacks or sends triggered during the
            // flush act immediately instead of being recorded into a map that is being iterated.
            // The flush also runs if the update threw.
            ACTIVE.remove();
            try {
                for (var entry : batch.changes.entrySet()) {
                    // A callback fires only when the final speed differs from the stored starting
                    // speed; a change that returns to the start fires nothing.
                    if (entry.getKey().getSpeed() != entry.getValue()) entry.getKey().onSpeedChanged(entry.getValue());
                }
            } finally {
                // The nested finally still sends packets if a speed callback throws, and removed
                // entities are skipped.
                for (KineticBlockEntity entity : batch.packets) if (!entity.isRemoved()) entity.sendData();
            }
        }
    }
}
