// Stand-in for ComputerCraft's ComputerFamily: the kind of computer (advanced ones have a colour terminal).
package dan200.computercraft.shared.computer.core;

public enum ComputerFamily {
    /**
     * ComputerCraft also has NORMAL and COMMAND families.
     */
    ADVANCED
}
