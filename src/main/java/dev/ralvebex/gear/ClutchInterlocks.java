/*
 * Keeps a process-wide registry, held only in memory, that ties each owner object to a gear lever
 * and two predicates: one that permits shifting and one that reports the pedal pressed. Owners are
 * weak map keys, so an entry disappears once its owner is collected. The lever is held through a
 * weak reference and compared by identity, so an entry stops matching once its lever is gone. The
 * lever adapter asks permits before handling input and asks held to decide whether sequential
 * lever travel accumulates into shifts.
 */
package dev.ralvebex.gear;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/** Связи коробки и педалей живут только в памяти. */
public final class ClutchInterlocks {
    private record Entry(WeakReference<GearLeverModule> lever, BooleanSupplier permits,
                         BooleanSupplier held) {
    }

    private static final Map<Object, Entry> BOXES = new WeakHashMap<>();

    private ClutchInterlocks() {
    }

    public static void register(Object owner, GearLeverModule lever, BooleanSupplier permits) {
        // Without a pedal predicate this source never counts as pressed, so in held it can only
        // block.
        register(owner, lever, permits, () -> false);
    }

    public static void register(Object owner, GearLeverModule lever, BooleanSupplier permits,
                                BooleanSupplier held) {
        BOXES.put(owner, new Entry(new WeakReference<>(lever), permits, held));
    }

    public static boolean bound(GearLeverModule lever) {
        for (Entry entry : BOXES.values()) {
            if (entry.lever.get() == lever) return true;
        }
        return false;
    }

    /**
     * Сцепление выжато: все привязанные к рычагу источники разрешают переключение, и хотя бы одно
     * из них сейчас нажато.
     */
    public static boolean held(GearLeverModule lever) {
        // A lever with no bound source is not held, whereas permits treats the same lever as
        // allowed.
        boolean found = false;
        for (Entry entry : BOXES.values()) {
            if (entry.lever.get() != lever) continue;
            if (!entry.permits.getAsBoolean()) return false; // заблокировано источником — не-held
            found |= entry.held.getAsBoolean(); // считаем нажатие только у разрешённого источника
        }
        return found;
    }

    public static void remove(Object owner) {
        BOXES.remove(owner);
    }

    /**
     * With no bound source nothing denies, so an unbound lever is permitted; the loop walks a copy
     * of the values rather than the live map view.
     */
    public static boolean permits(GearLeverModule lever) {
        for (Entry entry : new ArrayList<>(BOXES.values())) {
            if (entry.lever.get() == lever && !entry.permits.getAsBoolean()) return false;
        }
        return true;
    }
}
