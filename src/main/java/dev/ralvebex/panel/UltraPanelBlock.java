/*
 * Defines a panel block whose shape, light and interactions come mostly from its block entity. The
 * block state holds an inset level from 0 to 7 and a lit flag. Outline and collision shapes come
 * from the block entity when one is present, and otherwise from a precomputed inset cube. Item or
 * empty-hand use first selects the panel for the player, then routes by held item. Breaking the
 * block on the server rebuilds and drops the panel's stored items.
 */
package dev.ralvebex.panel;

import com.mojang.serialization.MapCodec;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.client.ClientControl;
import dev.ralvebex.compat.FramedBlocksCompat;
import dev.ralvebex.compat.PanelPaint;

import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.network.ModulesNetworkMemberBlock;
import moth.boxxed.panels.index.PanelItems;
import moth.boxxed.panels.index.PanelTags;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class UltraPanelBlock extends ModulesNetworkMemberBlock {

    /**
     * Lit panels give off light level 5 and unlit ones give none; LIT is registered in
     * createBlockStateDefinition, so this lookup always finds it.
     */
    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getValue(LampLight.LIT) ? 5 : 0;
    }

    public static final MapCodec<UltraPanelBlock> CODEC = simpleCodec(UltraPanelBlock::new);
    public static final IntegerProperty INSET = IntegerProperty.create("inset", 0, 7);
    /**
     * One shape per INSET value, indexed directly by that value, so the array length of 8 must
     * match the property's range of 0 to 7.
     */
    private static final VoxelShape[] SHAPES = new VoxelShape[8];

    static {
        // Each shape is the full cube shrunk by i pixels on every side: inset 3 gives a box from 3
        // to 13 on each axis, a 10-pixel cube, and inset 7 leaves a 2-pixel core.
        for (int i = 0; i < SHAPES.length; i++) {
            SHAPES[i] = Block.box(i, i, i, 16 - i, 16 - i, 16 - i);
        }
    }

    public UltraPanelBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New panels start with no inset and unlit.
        registerDefaultState(stateDefinition.any().setValue(INSET, 0).setValue(LampLight.LIT, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(INSET, LampLight.LIT);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new UltraPanelBlockEntity(pos, state);
    }

    public boolean isConnecting(LevelReader level, BlockPos pos, BlockState state, Direction face) {
        // Connects toward any face whose neighbour is not another UltraPanelBlock; between two
        // such panels it connects only when PanelConnections.touching returns true.
        return !(level.getBlockState(pos.relative(face)).getBlock() instanceof UltraPanelBlock)
                || PanelConnections.touching(level, pos, face);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The block's own model is not rendered.
        return RenderShape.INVISIBLE;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the panel block entity type gets a ticker, so the cast in the lambda matches the
        // type just compared; any other type gets null and does not tick.
        return type == DashPanelsUltra.PANEL_ENTITY.get()
                ? (world, pos, blockState, entity) -> ((UltraPanelBlockEntity) entity).tick(world, pos, blockState)
                : null;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        VoxelShape body = SHAPES[state.getValue(INSET)];
        // With a panel entity present, the outline is its body shape merged with its module
        // shapes, and the inset cube is used only when the entity is absent.
        return level.getBlockEntity(pos) instanceof UltraPanelBlockEntity panel
                ? panel.withModuleShapes(panel.bodyShape())
                : body;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision uses the body alone, without module shapes, with the same inset-cube fallback.
        return level.getBlockEntity(pos) instanceof UltraPanelBlockEntity panel
                ? panel.bodyShape()
                : SHAPES[state.getValue(INSET)];
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        // With no panel entity or no build permission, the use falls through to the default
        // empty-hand interaction.
        if (!(level.getBlockEntity(pos) instanceof UltraPanelBlockEntity panel) || !player.mayBuild()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Selection runs on both sides before any branch, so every path below, including the
        // delegated fallback, acts after it.
        panel.select(player);

        // The paint menu opens only on the server, yet SUCCESS is returned on both sides so the
        // use is consumed.
        if (stack.is(PanelItems.PAINT_BRUSH.get())) {
            if (player instanceof ServerPlayer sp) {
                PanelPaint.open(sp, panel);
            }
            return ItemInteractionResult.SUCCESS;
        }
        // A hammer is claimed with no action, which keeps it from reaching the module and fallback
        // handlers below.
        if (FramedBlocksCompat.isHammer(stack)) {
            return ItemInteractionResult.SUCCESS;
        }
        if (stack.is(PanelTags.Items.WRENCH)) {
            // A sneaking wrench removes the selected module on the server; a plain wrench click
            // opens configuration on the client, passing null as the second argument.
            if (player.isShiftKeyDown()) {
                if (!level.isClientSide) {
                    panel.removeSelectedModule(player);
                }
            } else if (level.isClientSide) {
                ClientControl.configure(pos, null);
            }
            return ItemInteractionResult.SUCCESS;
        }
        if (ModuleType.isRegisteredModule(stack.getItem())) {
            // Any registered module item is placed at the hit point, on the server only.
            if (!level.isClientSide) {
                panel.place(stack, hit, player);
            }
            return ItemInteractionResult.SUCCESS;
        }
        return panel.onItemUse(stack, state, level, pos, player, hit);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof UltraPanelBlockEntity panel)) return InteractionResult.PASS;
        panel.select(player);
        return panel.onUse(state, level, pos, player, hit);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Drops happen only on the server and only when the block becomes a different block, so
        // changes to inset or lit keep the contents.
        if (!state.is(newState.getBlock()) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof UltraPanelBlockEntity panel) {
            // Items are reconstructed before the main container and then each sub-container are
            // spilled at the block position.
            panel.reconstructItems();
            Containers.dropContents(level, pos, panel.container);
            for (Container sub : panel.subContainers) Containers.dropContents(level, pos, sub);
        }
        // Runs in every case, after any drops.
        super.onRemove(state, level, pos, newState, moved);
    }
}
