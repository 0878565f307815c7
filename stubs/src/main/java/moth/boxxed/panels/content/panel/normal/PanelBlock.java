// Stand-in for Dash Panels' PanelBlock: a stock panel block, on the floor, a wall or the ceiling.
package moth.boxxed.panels.content.panel.normal;

import com.mojang.serialization.MapCodec;

import moth.boxxed.panels.api.panel.AbstractPanelBlock;
import moth.boxxed.panels.content.panel.ceiling.CeilingPanelBlockEntity;
import moth.boxxed.panels.content.panel.wall.WallPanelBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class PanelBlock extends AbstractPanelBlock {
    /** Where the 2-pixel body sits: bottom, south side (surface facing north) or top. */
    public enum Mount {
        FLOOR(Block.box(0, 0, 0, 16, 2, 16)), WALL(Block.box(0, 0, 14, 16, 16, 16)), CEILING(Block.box(0, 14, 0, 16, 16, 16));

        final VoxelShape body;

        Mount(VoxelShape body) { this.body = body; }
    }

    private final Mount mount;

    public PanelBlock(Properties properties, Mount mount) {
        super(properties);
        this.mount = mount;
    }

    @Override
    protected MapCodec<? extends Block> codec() { return simpleCodec(properties -> new PanelBlock(properties, mount)); }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return switch (mount) {
            case FLOOR -> new PanelBlockEntity(pos, state);
            case WALL -> new WallPanelBlockEntity(pos, state);
            case CEILING -> new CeilingPanelBlockEntity(pos, state);
        };
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return mount.body; }
}
