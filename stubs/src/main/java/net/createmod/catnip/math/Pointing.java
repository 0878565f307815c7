// Stand-in for Catnip's Pointing: the direction an overlay arrow points.
package net.createmod.catnip.math;

public enum Pointing {
    /**
     * Only DOWN exists here; Catnip's Pointing also has UP, LEFT and RIGHT.
     */
    DOWN
}
