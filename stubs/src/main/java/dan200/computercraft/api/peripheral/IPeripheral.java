// Stand-in for ComputerCraft's IPeripheral: a device that computers attach to and call through its @LuaFunction methods.
package dan200.computercraft.api.peripheral;

import java.util.Set;

public interface IPeripheral {
    String getType();

    default Set<String> getAdditionalTypes() { return Set.of(); }

    default Object getTarget() { return null; }

    /** Two peripherals that are equal are not reattached when one replaces the other. */
    boolean equals(IPeripheral other);

    default void attach(IComputerAccess computer) {}

    default void detach(IComputerAccess computer) {}
}
