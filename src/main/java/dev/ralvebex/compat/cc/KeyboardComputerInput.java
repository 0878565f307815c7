/*
 * Routes a keyboard module's input to a ComputerCraft computer, either a placed computer block or
 * the computer embedded in a monitor module on a panel found by UUID. input resolves the
 * keyboard's stored target on each call and keeps one Session per keyboard in computerInput. It
 * applies the client's char, paste and key events, then reconciles held keys with the client's
 * bitset. release ends a session and updates the embedded computer's user count, which turns
 * console mirroring on and off. openWorld opens the standard computer menu for a bound monitor,
 * valid only while the binding is unchanged.
 */
package dev.ralvebex.compat.cc;

import dan200.computercraft.core.input.UserComputerInput;
import dan200.computercraft.shared.ModRegistry;
import dan200.computercraft.shared.computer.blocks.AbstractComputerBlockEntity;
import dan200.computercraft.shared.computer.core.ServerComputer;
import dan200.computercraft.shared.computer.core.ServerContext;
import dan200.computercraft.shared.computer.inventory.ComputerMenuWithoutInventory;
import dan200.computercraft.shared.network.container.ComputerContainerData;
import dan200.computercraft.shared.platform.PlatformHelper;

import dev.ralvebex.module.DiskComputerModule;
import dev.ralvebex.module.KeyboardLayout;
import dev.ralvebex.module.KeyboardModule;
import dev.ralvebex.module.MonitorModule;
import dev.ralvebex.network.RemoteGraph;
import dev.ralvebex.network.SableSpace;
import dev.ralvebex.network.UltraMessage;

import java.util.BitSet;

import moth.boxxed.panels.api.network.ModulesNetworkMember;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class KeyboardComputerInput {
    /**
     * Binds one keyboard to one computer; held records the key codes this side treats as down so
     * they can be diffed against the client's set.
     */
    private record Session(ServerComputer computer, UserComputerInput input, BitSet held) {}

    /**
     * Releases inputs held on the computer and drops the session; with no session it only clears
     * the field. For an embedded computer the user count never falls below zero, and mirroring
     * stops when it reaches zero.
     */
    public static void release(KeyboardModule keyboard) {
        if (keyboard.computerInput instanceof Session session) {
            session.input.releaseInputs();
            if (session.computer instanceof EmbeddedMonitorComputer embedded) {
                embedded.keyboardUsers = Math.max(0, embedded.keyboardUsers - 1);
                embedded.mirrorConsole = embedded.keyboardUsers > 0;
            }
        }
        keyboard.computerInput = null;
    }
    /**
     * Admin-only computers are never valid targets.
     */
    public static boolean target(BlockEntity entity) {
        return entity instanceof AbstractComputerBlockEntity computer && !computer.isAdminOnly();
    }
    public static boolean canUse(BlockEntity entity, Player player) {
        return entity instanceof AbstractComputerBlockEntity computer
                && !computer.isAdminOnly()
                && computer.isUsable(player);
    }
    /**
     * Expects an entity accepted by target, since anything else fails the cast. It creates and
     * powers on the block's server computer, then records the position, dimension and computer id
     * that resolve checks later.
     */
    public static CompoundTag targetData(BlockEntity entity) {
        AbstractComputerBlockEntity computer = (AbstractComputerBlockEntity) entity;
        ServerComputer runtime = computer.createServerComputer();
        runtime.turnOn();
        CompoundTag tag = new CompoundTag();
        tag.putLong("pos", entity.getBlockPos().asLong());
        tag.putString("dimension", entity.getLevel().dimension().location().toString());
        tag.putInt("computer", runtime.getID());
        return tag;
    }
    /**
     * Returns null on a client level or when the stored dimension differs. Panel targets are found
     * by panel UUID and monitor UUID. Block targets must be loaded, not admin-only and still carry
     * the recorded computer id, so a different computer placed at that position is rejected.
     */
    private static ServerComputer resolve(KeyboardModule keyboard) {
        if (!(keyboard.parentBlockEntity.getLevel() instanceof ServerLevel level)) return null;
        CompoundTag data = keyboard.computerTarget();
        if (!level.dimension().location().toString().equals(data.getString("dimension"))) return null;
        if (data.hasUUID("panel")) {
            ModulesNetworkMember member = RemoteGraph.resolve(level, data.getUUID("panel"));
            if (member instanceof AbstractPanelBlockEntity panel) {
                for (var module : panel.getModules().values()) {
                    if (module instanceof MonitorModule monitor && data.hasUUID("monitor")
                            && monitor.id().equals(data.getUUID("monitor"))) {
                        return MonitorComputers.keyboardComputer(monitor, level);
                    }
                }
            }
            // A panel target that no longer resolves does not fall back to the position form.
            return null;
        }
        BlockPos pos = BlockPos.of(data.getLong("pos"));
        if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof AbstractComputerBlockEntity computer)
                || computer.isAdminOnly()
                || computer.getComputerID() != data.getInt("computer")) return null;
        return computer.getServerComputer();
    }
    /**
     * next is the client's full set of held key codes, events the ordered char, paste and key
     * events, and text and paste extra typed text and clipboard content.
     */
    public static void input(
            KeyboardModule keyboard,
            BitSet next,
            ListTag events,
            String text,
            String paste
    ) {
        ServerComputer computer = resolve(keyboard);
        // An unreachable target ends any session, releasing keys still held on the old computer.
        if (computer == null) {
            release(keyboard);
            return;
        }
        // A session is reused only for the same computer instance; switching targets releases the
        // old session before a new one starts.
        Session session = keyboard.computerInput instanceof Session previous
                && previous.computer == computer ? previous : null;
        if (session == null) {
            release(keyboard);
            session = new Session(computer, computer.createComputerInput(), new BitSet());
            keyboard.computerInput = session;
            // A new user of an embedded computer turns mirroring on and forces a console copy on
            // its next tick.
            if (computer instanceof EmbeddedMonitorComputer embedded) {
                embedded.keyboardUsers++;
                embedded.mirrorConsole = true;
                embedded.consoleChanged = true;
            }
        }
        for (Tag value : events) {
            CompoundTag e = (CompoundTag) value;
            if (e.contains("char")) {
                int point = e.getInt("char");
                // Invalid code points and control characters are dropped.
                if (Character.isValidCodePoint(point) && !Character.isISOControl(point)) {
                    session.input.codepointTyped(point);
                }
            } else if (e.contains("paste")) {
                String clipboard = e.getString("paste");
                // Pastes longer than 16384 characters are ignored whole, not truncated.
                if (clipboard.length() <= 16384) session.input.paste(clipboard);
            } else {
                int key = e.getInt("key");
                int action = e.getInt("action");
                // 348 is GLFW's highest key code; actions are release, press and repeat
                if (!KeyboardLayout.valid(key) || key > 348 || action < 0 || action > 2) continue;
                // Action 0 releases the key; 1 and 2 press it, with 2 sent as a repeat.
                if (action == 0) {
                    session.input.keyUp(key);
                    session.held.clear(key);
                } else {
                    session.input.keyDown(key, action == 2);
                    session.held.set(key);
                }
            }
        }
        // Send presses and releases for keys whose held state differs from the client's
        BitSet changed = (BitSet) session.held.clone();
        // XOR keeps only keys whose state differs. E.g. held {30, 31} and next {31, 32} give {30,
        // 32}, so 30 is released and 32 pressed.
        changed.xor(next);
        for (int key = changed.nextSetBit(0); key >= 0; key = changed.nextSetBit(key + 1)) {
            if (!KeyboardLayout.valid(key) || key > 348) continue;
            if (next.get(key)) session.input.keyDown(key, false);
            else session.input.keyUp(key);
        }
        // held then matches the client's set, so the next call diffs against it.
        session.held.clear();
        session.held.or(next);
        // Extra text is typed after the events and the key reconciliation, with control characters
        // removed; an empty paste is skipped.
        text.codePoints().filter(c -> !Character.isISOControl(c))
                .forEach(session.input::codepointTyped);
        if (!paste.isEmpty()) session.input.paste(paste);
    }
    /**
     * Only monitor bindings open the world menu, and block bindings return false. Before the menu
     * opens, the computer is kept alive and turned on. The caller's message is extended with the
     * monitor's identity and sent to the player.
     */
    public static boolean openWorld(KeyboardModule keyboard, ServerPlayer player, CompoundTag message) {
        CompoundTag data = keyboard.computerTarget();
        if (data.hasUUID("panel") && data.hasUUID("monitor")) {
            ModulesNetworkMember panel = RemoteGraph.resolve(player.serverLevel(), data.getUUID("panel"));
            if (panel == null) return false;
            MonitorModule monitor = null;
            for (var module : panel.getModules().values()) {
                if (module instanceof MonitorModule found && found.id().equals(data.getUUID("monitor"))) {
                    monitor = found;
                    break;
                }
            }
            // A disk computer module whose CC computer is inactive cannot be opened.
            if (monitor == null || monitor instanceof DiskComputerModule disk && !disk.ccActive()) return false;
            ServerComputer computer = resolve(keyboard);
            if (computer == null) return false;
            computer.keepAlive();
            computer.turnOn();
            message.putBoolean("world_cc", true);
            message.putLong("cc_pos", monitor.getParentPos().asLong());
            message.putString("cc_name", monitor.getName());
            message.putUUID("cc_id", monitor.id());
            UltraMessage.toPlayer(player, message);
            // Snapshot of the binding taken now; the menu's validity check compares against it, so
            // rebinding the keyboard ends the menu.
            CompoundTag binding = data.copy();
            // The title is the monitor's label, or its module name when the label is empty.
            PlatformHelper.get().openMenu(player,
                    Component.literal(monitor.label().isEmpty() ? monitor.getName() : monitor.label()),
                    (id, inventory, menuPlayer) -> {
                        // The menu stays open only while the keyboard and its binding are unchanged
                        ComputerMenuWithoutInventory menu = new ComputerMenuWithoutInventory(
                                ModRegistry.Menus.COMPUTER.get(),
                                id,
                                inventory,
                                viewer -> keyboard.owns(viewer)
                                        && keyboard.parentBlockEntity != null
                                        && !keyboard.parentBlockEntity.isRemoved()
                                        && !keyboard.parentBlockEntity.chunkUnloaded
                                        && SableSpace.near(keyboard.parentBlockEntity, viewer)
                                        && keyboard.computerTarget().equals(binding)
                                        && ServerContext.get(player.serverLevel().getServer())
                                        .registry().get(computer.getInstanceUUID()) == computer,
                                computer
                        );
                        // Remembered on the keyboard as its open world menu.
                        keyboard.worldMenu = menu;
                        return menu;
                    },
                    new ComputerContainerData(computer, monitor.asItem())
            );
            return true;
        }
        return false;
    }
    private KeyboardComputerInput() {}
}
