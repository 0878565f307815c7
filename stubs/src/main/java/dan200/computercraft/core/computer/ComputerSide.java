// Stand-in for ComputerCraft's ComputerSide: the sides of a computer that peripherals attach to.
package dan200.computercraft.core.computer;

import java.util.Locale;

public enum ComputerSide {
    /**
     * ComputerCraft has six sides, including bottom, front and left, which this stub lacks.
     */
    TOP, BACK, RIGHT;

    public String getName() { return name().toLowerCase(Locale.ROOT); }
}
