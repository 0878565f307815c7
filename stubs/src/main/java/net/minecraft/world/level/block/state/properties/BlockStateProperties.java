// Stand-in for Minecraft's BlockStateProperties: the shared block state properties.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

import java.util.List;

public class BlockStateProperties {
    public static final Property<Direction> FACING = new Property<>("facing", Direction.class) {
        @Override
        public List<Direction> getPossibleValues() {
            // Values come in Direction.values() order here, while the game's facing lists north,
            // east, south, west, up, down, so its first state faces north.
            return List.of(Direction.values());
        }
    };
}
