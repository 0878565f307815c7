// Stand-in for ComputerCraft's TerminalSize: a terminal's width and height in cells.
package dan200.computercraft.shared.computer.core;

public record TerminalSize(int width, int height) {}
