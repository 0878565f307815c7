// Stand-in for Ponder's PonderPalette: the colours of overlay lines and outlines.
package net.createmod.ponder.api;

public enum PonderPalette {
    /**
     * Only RED exists here; Ponder's palette has more colours, such as WHITE, GREEN and BLUE.
     */
    RED
}
