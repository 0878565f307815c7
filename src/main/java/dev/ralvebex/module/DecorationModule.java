/*
 * Decorative panel module whose kind fixes its footprint, collision shape, fan behaviour and
 * rendered model. The footprint is kind.width by kind.depth. Collision uses a dedicated shape for
 * the fan and one shared shape for the three statue kinds. Every other kind uses a box from the
 * precomputed SHAPES map. render draws the toy model while the buffer source is installed in
 * ModuleRenderContext.
 */
package dev.ralvebex.module;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ralvebex.client.ExtraModels;
import dev.ralvebex.client.FanAudio;
import dev.ralvebex.client.ModuleRenderContext;
import dev.ralvebex.module.UltraModules.Kind;

import java.util.EnumMap;
import java.util.Map;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

public final class DecorationModule extends moth.boxxed.panels.api.module.Module {
    /**
     * Holds one box per kind, built once in the static block. Width and depth come from the kind.
     * Height is 9 for DUCK, 6 for MUG, 11 for FAN and 7 otherwise, in Block.box
     * sixteenth-of-a-block units.
     */
    private static final Map<Kind, VoxelShape> SHAPES = new EnumMap<>(Kind.class);
    /**
     * The fan box overhangs its 6-unit width by 0.55 on each side in x.
     */
    private static final VoxelShape FAN_SHAPE = Block.box(-0.55, 0, 0, 6.55, 11, 6);
    /**
     * The statue shape is a 5 by 4 base half a unit high, with a narrower body rising to 8.625.
     */
    private static final VoxelShape STATUE_SHAPE = Shapes.or(Block.box(0, 0, 0, 5, 0.5, 4), Block.box(0.625, 0.5, 0.875, 4.375, 8.625, 3.125));
    static { for (Kind kind : Kind.values()) SHAPES.put(kind, Block.box(0, 0, 0, kind.width, kind == Kind.DUCK ? 9 : kind == Kind.MUG ? 6 : kind == Kind.FAN ? 11 : 7, kind.depth)); }
    public final Kind kind;
    public DecorationModule(Kind kind, int x, int y) { super(UltraModules.TYPES.get(kind).get(), x, y); this.kind = kind; }
    @Override public PolyVoxel getShape() { return new PolyVoxel(0, 0, kind.width, kind.depth); }
    @Override public VoxelShape getVoxelShape() {
        return kind == Kind.FAN ? FAN_SHAPE
                : kind == Kind.STATUE || kind == Kind.CREATOR_STATUE || kind == Kind.CODEX_STATUE
                ? STATUE_SHAPE
                : SHAPES.get(kind);
    }

    @Override
    public void tick(Level level, BlockPos pos, BlockState state) {
        // Fans offer their sound on the client every 10 game ticks.
        if (kind == Kind.FAN && level.isClientSide && level.getGameTime() % 10 == 0) offerFanSound(level);
    }

    private void offerFanSound(Level level) {
        // The cast holds because tick calls this only when level.isClientSide is true.
        if (parentBlockEntity != null) FanAudio.offer(parentBlockEntity, (ClientLevel) level);
    }

    @OnlyIn(Dist.CLIENT) @Override public void render(AbstractPanelBlockEntity panel, PoseStack pose, float partial, MultiBufferSource buffers, int light, int overlay) {
        // The previous context is restored in finally, so an exception while drawing the model
        // does not leave these buffers installed.
        var previous = ModuleRenderContext.set(buffers);
        try {
            ExtraModels.toy(this, pose, panel.getLevel().getGameTime() + partial, light);
        } finally {
            ModuleRenderContext.set(previous);
        }
    }
}
