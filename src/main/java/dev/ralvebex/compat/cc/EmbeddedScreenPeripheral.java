/*
 * Presents an embedded monitor computer's screen to Lua as a "monitor" peripheral, with the
 * terminal methods inherited from TermMethods and working on that shared screen. Attached
 * computers are tracked so that a text-scale change can resize the screen and queue monitor_resize
 * to each of them.
 */
package dev.ralvebex.compat.cc;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.core.apis.TermMethods;
import dan200.computercraft.core.terminal.Terminal;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class EmbeddedScreenPeripheral extends TermMethods implements IPeripheral {
    private final EmbeddedMonitorComputer computer;
    /**
     * A concurrent set, so setTextScale can iterate it while attach and detach run alongside.
     */
    private final Set<IComputerAccess> attached = ConcurrentHashMap.newKeySet();

    EmbeddedScreenPeripheral(EmbeddedMonitorComputer computer) {
        this.computer = computer;
    }

    @Override
    public String getType() {
        return "monitor";
    }

    @Override
    public Set<String> getAdditionalTypes() {
        return Set.of("dashpanels_ultra_monitor");
    }

    @Override
    public Terminal getTerminal() throws LuaException {
        // Every inherited terminal method obtains the screen here, so all of them fail once the
        // computer is inactive.
        if (!computer.active) throw new LuaException("Monitor is unloaded");
        return computer.screen;
    }

    @Override
    public void attach(IComputerAccess access) {
        attached.add(access);
    }

    @Override
    public void detach(IComputerAccess access) {
        attached.remove(access);
    }

    @Override
    public boolean equals(IPeripheral other) {
        return other instanceof EmbeddedScreenPeripheral screen && screen.computer == computer;
    }

    @Override
    public Object getTarget() {
        return computer.owner();
    }

    @LuaFunction
    public final double getTextScale() {
        return computer.scale;
    }

    @LuaFunction(mainThread = true)
    public final void setTextScale(double value) throws LuaException {
        // Only multiples of 0.5 from 0.5 to 5 pass. E.g. 1.5 doubles to 3.0, which equals its
        // rint; 1.25 doubles to 2.5, which does not.
        if (!Double.isFinite(value) || value < 0.5 || value > 5.0 || value * 2.0 != Math.rint(value * 2.0)) {
            throw new LuaException("Text scale must be 0.5 to 5 in steps of 0.5");
        }
        // An unchanged scale returns early, so no resize or event is sent.
        if (computer.scale == value) return;
        computer.scale = value;
        // Stored on the module, which the constructor reads back through textScale().
        computer.owner().textScale(value);
        synchronized (computer.screen) {
            computer.screen.resize(Math.max(1, (int) (51.0 / value)),
                    Math.max(1, (int) (19.0 / value)));
        }
        for (IComputerAccess access : attached) {
            access.queueEvent("monitor_resize", access.getAttachmentName());
        }
    }
}
