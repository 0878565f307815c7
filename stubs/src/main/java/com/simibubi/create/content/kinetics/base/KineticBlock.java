// Stand-in for Create's kinetic block base: a block that rotates.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.world.level.block.Block;

/**
 * Adds nothing to Block here, unlike Create's KineticBlock.
 */
public abstract class KineticBlock extends Block implements IRotate {
    protected KineticBlock(Properties properties) {
        super(properties);
    }
}
