// Stand-in for ComputerCraft's ServerComputer: a computer without a Lua VM, holding its terminal, state, events and peripherals.
package dan200.computercraft.shared.computer.core;

import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.core.computer.ComputerSide;
import dan200.computercraft.core.input.UserComputerInput;
import dan200.computercraft.shared.computer.terminal.NetworkedTerminal;
import dan200.computercraft.shared.computer.terminal.TerminalState;

import java.util.EnumMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Peripherals are attached while the computer is on. Events are kept only while it is on, as
 * {name, args...} arrays, until read with pollEvent: a test or program plays the part of Lua.
 * Registered computers are ticked by their ServerContext each server tick.
 */
public class ServerComputer {
    private final UUID instanceUUID = UUID.randomUUID();
    private final int id;
    private String label;
    private ServerLevel level;
    private BlockPos position;
    private final NetworkedTerminal terminal;
    private volatile boolean on;
    private final Queue<Object[]> events = new ConcurrentLinkedQueue<>();
    private final Map<ComputerSide, IPeripheral> peripherals = new EnumMap<>(ComputerSide.class);
    private final Map<ComputerSide, Access> attached = new EnumMap<>(ComputerSide.class);

    public ServerComputer(ServerLevel level, BlockPos position, Properties properties) {
        this.level = level;
        this.position = position;
        id = properties.id;
        label = properties.label;
        terminal = new NetworkedTerminal(properties.size.width(), properties.size.height(),
                properties.family == ComputerFamily.ADVANCED, this::onTerminalChanged);
    }

    public static Properties properties(int id, ComputerFamily family) {
        return new Properties(id, family);
    }

    public int getID() { return id; }
    public UUID getInstanceUUID() { return instanceUUID; }
    public String getLabel() { return label; }
    public ServerLevel getLevel() { return level; }
    public BlockPos getPosition() { return position; }
    public boolean isOn() { return on; }
    public NetworkedTerminal getTerminal() { return terminal; }
    public TerminalState getTerminalState() { return TerminalState.create(terminal); }
    public UserComputerInput createComputerInput() { return new UserComputerInput(this); }

    public void setPosition(ServerLevel level, BlockPos position) {
        this.level = level;
        this.position = position;
    }

    /** Computers here stay loaded until closed, so there is nothing to renew. */
    public void keepAlive() {}

    public void register() {
        ServerContext.get(level.getServer()).registry().add(this);
    }

    /**
     * Turning on only flips the flag and attaches peripherals; no program starts, whereas
     * ComputerCraft boots the computer's Lua machine.
     */
    public void turnOn() {
        if (on) return;
        on = true;
        peripherals.forEach(this::attach);
    }

    public void shutdown() {
        if (!on) return;
        peripherals.forEach(this::detach);
        on = false;
        events.clear();
    }

    /** Shuts down and unregisters the computer. */
    public void close() {
        shutdown();
        ServerContext.get(level.getServer()).registry().remove(this);
        onRemoved();
    }

    public IPeripheral getPeripheral(ComputerSide side) { return peripherals.get(side); }

    /** An equal peripheral keeps the old one attached; a change queues peripheral_detach / peripheral. */
    public void setPeripheral(ComputerSide side, IPeripheral peripheral) {
        IPeripheral old = peripherals.get(side);
        if (old == peripheral || old != null && peripheral != null && old.equals(peripheral)) return;
        if (on && old != null) {
            detach(side, old);
            queueEvent("peripheral_detach", side.getName());
        }
        if (peripheral == null) peripherals.remove(side);
        else peripherals.put(side, peripheral);
        if (on && peripheral != null) {
            attach(side, peripheral);
            queueEvent("peripheral", side.getName());
        }
    }

    private void attach(ComputerSide side, IPeripheral peripheral) {
        Access access = new Access(side);
        attached.put(side, access);
        peripheral.attach(access);
    }

    private void detach(ComputerSide side, IPeripheral peripheral) {
        peripheral.detach(attached.remove(side));
    }

    public void queueEvent(String event, Object... arguments) {
        if (!on) return;
        Object[] entry = new Object[arguments.length + 1];
        entry[0] = event;
        System.arraycopy(arguments, 0, entry, 1, arguments.length);
        events.add(entry);
    }

    /** The oldest queued event as {name, args...}, or null. */
    public Object[] pollEvent() { return events.poll(); }

    protected void onTerminalChanged() {}

    /**
     * Empty in this stub, so a tick does nothing, whereas ComputerCraft's server tick advances the
     * computer and sends terminal updates to players.
     */
    protected void tickServer() {}

    protected void onRemoved() {}

    public static final class Properties {
        private final int id;
        private final ComputerFamily family;
        private String label;
        private TerminalSize size = new TerminalSize(51, 19);

        private Properties(int id, ComputerFamily family) {
            this.id = id;
            this.family = family;
        }

        public Properties label(String label) {
            this.label = label;
            return this;
        }

        public Properties terminalSize(TerminalSize size) {
            this.size = size;
            return this;
        }
    }

    private final class Access implements IComputerAccess {
        private final ComputerSide side;

        Access(ComputerSide side) { this.side = side; }

        @Override public void queueEvent(String event, Object... arguments) { ServerComputer.this.queueEvent(event, arguments); }
        @Override public String getAttachmentName() { return side.getName(); }
        @Override public int getID() { return id; }
    }
}
