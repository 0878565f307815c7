// Stand-in for Dash Panels' StrippedCableBlock: a cable block giving the redstone signal of its bound module.
package moth.boxxed.panels.content.cable.stripped;

import com.mojang.serialization.MapCodec;

import moth.boxxed.panels.api.module.ModuleMap;
import moth.boxxed.panels.api.module.io.IInput;
import moth.boxxed.panels.api.network.ModulesNetwork;
import moth.boxxed.panels.api.network.ModulesNetworkMemberBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class StrippedCableBlock extends ModulesNetworkMemberBlock {
    public static final MapCodec<StrippedCableBlock> CODEC = simpleCodec(StrippedCableBlock::new);

    public StrippedCableBlock(Properties properties) {
        super(properties);
    }

    @Override protected MapCodec<? extends Block> codec() { return CODEC; }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new StrippedCableBlockEntity(pos, state); }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return (world, pos, blockState, entity) -> {
            if (entity instanceof StrippedCableBlockEntity cable) cable.tick(world, pos, blockState);
        };
    }

    @Override protected boolean isSignalSource(BlockState state) { return true; }

    /** The bound module's single signal, 0..15, or 0 when it has none. */
    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        if (!(level.getBlockEntity(pos) instanceof StrippedCableBlockEntity cable)) return 0;
        ModulesNetwork network = cable.getOrCreate();
        ModuleMap modules = network == null ? null : network.getCompiledModules();
        return modules != null && modules.normalGet(cable.boundModule) instanceof IInput input ? Math.clamp(Math.abs(input.getAnalog()), 0, 15) : 0;
    }
}
