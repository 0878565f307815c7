/*
 * Runs an advanced ComputerCraft computer inside a monitor module and mirrors a screen to nearby
 * clients. The constructor sizes a networked screen from the text scale, restores it from the
 * module's stored bytes or writes a hint, and attaches the screen, panel and optional speaker
 * peripherals. Each server tick checks that the module still sits in its panel. It keeps the
 * speaker and metadata in step with the module and copies the console into the screen while
 * needed. At most every two ticks it encodes the screen, stores it on the module and sends it to
 * players tracking the chunk.
 */
package dev.ralvebex.compat.cc;

import dan200.computercraft.core.computer.ComputerSide;
import dan200.computercraft.shared.computer.core.ComputerFamily;
import dan200.computercraft.shared.computer.core.ServerComputer;
import dan200.computercraft.shared.computer.core.TerminalSize;
import dan200.computercraft.shared.computer.terminal.NetworkedTerminal;
import dan200.computercraft.shared.computer.terminal.TerminalState;

import dev.ralvebex.module.DiskComputerModule;
import dev.ralvebex.module.MonitorModule;
import dev.ralvebex.network.UltraMessage;

import java.util.concurrent.atomic.AtomicBoolean;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.LoggerFactory;

final class EmbeddedMonitorComputer extends ServerComputer {
    private final MonitorModule owner;
    private ModuleSpeaker speaker;
    /**
     * The screen shown on the monitor, separate from the computer's own 51×19 terminal, which is
     * copied into it only while mirroring. Writers lock on this object.
     */
    final NetworkedTerminal screen;
    /**
     * Set by the screen's change callback and by metadata changes, and cleared when a sync is
     * sent; starting true makes the first eligible tick sync.
     */
    private final AtomicBoolean changed = new AtomicBoolean(true);
    /**
     * keyboardUsers counts keyboard sessions bound to this computer, and mirrorConsole is true
     * while that count is above zero; KeyboardComputerInput maintains both.
     */
    int keyboardUsers;
    boolean mirrorConsole;
    /**
     * Raised on every terminal change and by a new keyboard session, so tickServer copies the
     * console only when something changed.
     */
    boolean consoleChanged = true;

    @Override
    protected void onTerminalChanged() {
        super.onTerminalChanged();
        consoleChanged = true;
    }
    /**
     * Volatile because getTextScale reads scale without mainThread, and the screen peripheral
     * checks active before each terminal call.
     */
    volatile boolean active = true;
    volatile double scale;
    /**
     * Long.MIN_VALUE marks "never synced". The explicit check skips the throttle for the first
     * sync and avoids subtracting from the minimum value.
     */
    private long lastSync = Long.MIN_VALUE;

    EmbeddedMonitorComputer(MonitorModule owner, ServerLevel level, int id) {
        // The computer's own terminal is always 51×19, and an empty module label becomes no label
        // at all.
        super(level, owner.getParentPos(), ServerComputer.properties(
                id,
                ComputerFamily.ADVANCED
        ).label(owner.label().isEmpty() ? null : owner.label())
                .terminalSize(new TerminalSize(51, 19)));
        this.owner = owner;
        // E.g. scale 2.0 gives a 25×9 screen and scale 5.0 gives 10×3; Math.max keeps each side at
        // least one cell.
        scale = owner.textScale();
        // The monitor screen shrinks in cells as the text scale grows
        screen = new NetworkedTerminal(
                Math.max(1, (int) (51.0 / scale)),
                Math.max(1, (int) (19.0 / scale)),
                true,
                () -> changed.set(true)
        );
        if (owner.screen().length > 0) {
            // A stored screen that fails to decode is logged and skipped, leaving the newly
            // created screen in place rather than failing construction.
            try {
                NetworkedTerminal restored = MonitorTerminalCodec.decode(owner.screen());
                if (restored != null) TerminalState.create(restored).apply(screen);
            } catch (RuntimeException error) {
                LoggerFactory.getLogger(EmbeddedMonitorComputer.class)
                        .warn("Ignoring invalid stored terminal for computer {}", id, error);
            }
        } else {
            // With no stored screen, writes a short usage hint under the screen lock.
            synchronized (screen) {
                screen.setTextColour(0);
                screen.write("DashPanels Ultra");
                screen.setCursorPos(0, 2);
                screen.write("peripheral.wrap(\"top\")");
                screen.setCursorPos(0, 4);
                screen.write("Computer: right click");
            }
        }
        // The top side is the mirrored screen and the back is the parent panel; the right side
        // holds the speaker when the module has one.
        setPeripheral(ComputerSide.TOP, new EmbeddedScreenPeripheral(this));
        setPeripheral(ComputerSide.BACK, new UltraPanelPeripheral(owner.parentBlockEntity));
        refreshSpeaker();
    }

    /**
     * Adds or removes the speaker to match the module. It runs at construction and on every valid
     * tick, so installing or removing a speaker takes effect on the next tick.
     */
    void refreshSpeaker() {
        if (owner.hasSpeaker() && speaker == null) {
            speaker = new ModuleSpeaker(this);
            setPeripheral(ComputerSide.RIGHT, speaker);
        } else if (!owner.hasSpeaker() && speaker != null) {
            closeSpeaker();
        }
    }

    /**
     * Clears the field before detaching, so a second call does nothing; the old speaker is
     * disposed only after its side is emptied.
     */
    private void closeSpeaker() {
        ModuleSpeaker old = speaker;
        speaker = null;
        if (old != null) {
            setPeripheral(ComputerSide.RIGHT, null);
            old.dispose();
        }
    }

    MonitorModule owner() { return owner; }

    /**
     * True only while active, with the panel present, not removed, not in an unloaded chunk, in
     * this computer's level, and still holding this exact module under its name. A different
     * module registered under the same name fails the identity check.
     */
    boolean valid() {
        AbstractPanelBlockEntity panel = owner.parentBlockEntity;
        return active && panel != null && !panel.isRemoved() && !panel.chunkUnloaded
                && panel.getLevel() == getLevel()
                && panel.getModules().normalGet(owner.getName()) == owner;
    }

    void saveMetadata() {
        owner.configureComputer(getID(), isOn(), getLabel());
    }

    @Override
    protected void tickServer() {
        // Nothing here sets active back to true, so an invalid computer is shut down and stays
        // inactive; super.tickServer still runs in this branch.
        if (!valid()) {
            closeSpeaker();
            active = false;
            if (isOn()) shutdown();
            super.tickServer();
            return;
        }
        refreshSpeaker();
        super.tickServer();
        if (speaker != null) speaker.update();
        // The console is copied while a keyboard is bound or a disk computer module is active.
        if ((mirrorConsole || (owner instanceof DiskComputerModule disk && disk.ccActive())) && consoleChanged) {
            consoleChanged = false;
            synchronized (screen) { getTerminalState().apply(screen); }
        }
        // A null label counts as empty, matching the constructor's mapping of an empty module
        // label to null.
        boolean metadata = owner.on() != isOn()
                || !owner.label().equals(getLabel() == null ? "" : getLabel());
        if (metadata) {
            saveMetadata();
            changed.set(true);
        }
        long now = getLevel().getGameTime();
        // Sync at most every two ticks
        if (!changed.get() || lastSync != Long.MIN_VALUE && now - lastSync < 2L) return;
        // E.g. after a sync at tick 100, a change at tick 101 waits until tick 102; the flag stays
        // set meanwhile, so the change is not lost.
        changed.set(false);
        lastSync = now;
        // Encoded once, then used both for the module's stored copy and for the packet.
        byte[] bytes = MonitorTerminalCodec.encode(screen);
        owner.publishScreen(bytes);
        CompoundTag tag = new CompoundTag();
        // Clients identify the monitor by panel position, module name and id. The packet also
        // carries the screen bytes, power state, computer id and label.
        tag.putString("op", "monitor_state");
        tag.putLong("pos", owner.getParentPos().asLong());
        tag.putString("name", owner.getName());
        tag.putUUID("id", owner.id());
        tag.putByteArray("screen", bytes);
        tag.putBoolean("on", isOn());
        tag.putInt("computer_id", getID());
        tag.putString("label", getLabel() == null ? "" : getLabel());
        PacketDistributor.sendToPlayersTrackingChunk(
                getLevel(),
                new ChunkPos(owner.getParentPos()),
                new UltraMessage(tag)
        );
    }

    @Override
    protected void onRemoved() {
        // Releases the speaker and marks the computer inactive, so later terminal calls from Lua
        // fail with "Monitor is unloaded".
        closeSpeaker();
        active = false;
        super.onRemoved();
    }
}
