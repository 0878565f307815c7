/*
 * Routes a keyboard module's input to the disk computer module it is linked to. target reads the
 * link tag stored on the keyboard and checks that it names a panel and a monitor in the keyboard's
 * own dimension. It then resolves the panel through RemoteGraph and scans its modules for the disk
 * computer with the monitor id. Each public method starts from that lookup and does nothing when
 * it yields null.
 */
package dev.ralvebex.network;

import dev.ralvebex.module.DiskComputerModule;
import dev.ralvebex.module.KeyboardModule;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.network.ModulesNetworkMember;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;

public final class DiskKeyboardInput {
    private static DiskComputerModule target(KeyboardModule keyboard) {
        if (keyboard.parentBlockEntity == null || !(keyboard.parentBlockEntity.getLevel() instanceof ServerLevel level)) return null;
        CompoundTag data = keyboard.computerTarget();
        if (!data.hasUUID("panel") || !data.hasUUID("monitor") || !level.dimension().location().toString().equals(data.getString("dimension"))) return null;
        ModulesNetworkMember panel = RemoteGraph.resolve(level, data.getUUID("panel"));
        if (panel == null) return null;
        // Returns null when the id matches no DiskComputerModule on that panel, including when the
        // linked monitor is some other module type.
        for (Module module : panel.getModules().values()) if (module instanceof DiskComputerModule computer && computer.id().equals(data.getUUID("monitor"))) return computer;
        return null;
    }

    public static void pointerAddress(KeyboardModule keyboard, CompoundTag data) {
        DiskComputerModule computer = target(keyboard);
        // By operator precedence this reads as: null, or neither TETRIS nor RADAR mode. Only those
        // two modes give the keyboard a pointer address.
        if (computer == null || computer.mode() != DiskComputerModule.Mode.TETRIS && computer.mode() != DiskComputerModule.Mode.RADAR) return;
        data.putLong("pointer_pos", computer.getParentPos().asLong());
        data.putString("pointer_name", computer.getName());
        data.putUUID("pointer_id", computer.id());
    }

    public static boolean input(KeyboardModule keyboard, ListTag events) {
        DiskComputerModule computer = target(keyboard);
        // false means the events were not taken here, both when no computer resolves and when
        // ccActive is set.
        if (computer == null || computer.ccActive()) return false;
        // The keyboard's own computer hold is released before the events are passed on with the
        // current game time and driver id.
        keyboard.releaseComputer();
        computer.keyboard(events, keyboard.parentBlockEntity.getLevel().getGameTime(), keyboard.driverId());
        return true;
    }

    public static void release(KeyboardModule keyboard) {
        DiskComputerModule computer = target(keyboard);
        if (computer != null) computer.releaseKeyboard();
    }

    private DiskKeyboardInput() {}
}
