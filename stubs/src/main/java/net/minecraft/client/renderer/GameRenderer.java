// Stand-in for Minecraft's GameRenderer: the crosshair pick, and a frame that runs the renderers and render events against buffers that draw nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Sets the client's hitResult: the first block shape along the camera entity's view, within its reach. */
    public void pick(float partialTick) {
        Entity entity = minecraft.getCameraEntity();
        if (entity == null || minecraft.level == null) return;
        // Minecraft's pick also tests entities within entity reach, but this pick tests only block
        // shapes, so it never gives an entity hit.
        double reach = entity instanceof Player player ? player.blockInteractionRange() : 4.5;
        Vec3 view = entity.getViewVector(partialTick);
        Vec3 from = entity.getEyePosition(partialTick), to = from.add(view.scale(reach));
        minecraft.hitResult = clip(minecraft.level, from, to, view);
    }

    /** Walks the blocks the segment crosses, in order, and returns the first shape hit (a miss at the end otherwise). */
    private static HitResult clip(Level level, Vec3 from, Vec3 to, Vec3 view) {
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tx = next(from.x, x, dx), ty = next(from.y, y, dy), tz = next(from.z, z, dz);
        double ux = sx == 0 ? Double.MAX_VALUE : sx / dx, uy = sy == 0 ? Double.MAX_VALUE : sy / dy, uz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        while (true) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = level.getBlockState(pos).getShape(level, pos).clip(from, to, pos);
            if (hit != null) return hit;
            if (tx > 1 && ty > 1 && tz > 1) break;
            if (tx <= ty && tx <= tz) { x += sx; tx += ux; }
            else if (ty <= tz) { y += sy; ty += uy; }
            else { z += sz; tz += uz; }
        }
        return BlockHitResult.miss(to, Direction.getNearest(view.x, view.y, view.z), BlockPos.containing(to.x, to.y, to.z));
    }

    /** The vanilla block outline: the block's shape as black lines at 0.4 alpha. */
    private void renderHitOutline(PoseStack pose, MultiBufferSource buffers, BlockPos pos) {
        Vec3 camera = mainCamera.getPosition();
        pose.pushPose();
        pose.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
        for (var box : minecraft.level.getBlockState(pos).getShape(minecraft.level, pos).toAabbs())
            LevelRenderer.renderLineBox(pose, buffers.getBuffer(RenderType.lines()), box, 0, 0, 0, 0.4F);
        pose.popPose();
    }

    private static double next(double start, int cell, double delta) {
        if (delta > 0) return (cell + 1 - start) / delta;
        if (delta < 0) return (cell - start) / delta;
        return Double.MAX_VALUE;
    }

    /**
     * One frame (the buffer source forgets the last one): the pick; with a level, the block entity renderers and the AFTER_BLOCK_ENTITIES stage (pose rotated
     * to the camera, not moved) and the block highlight event (unless cancelled, the block's outline); then, unless the gui is hidden, RenderGuiEvent.Post;
     * then the screen.
     */
    public void render(float partialTick, int mouseX, int mouseY) {
        pick(partialTick);
        DeltaTracker delta = runsNormally -> partialTick;
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        buffers.beginFrame();
        Entity entity = minecraft.getCameraEntity();
        // Minecraft draws the whole level (chunks, entities, sky, particles), while this frame
        // only runs block entity renderers, the AFTER_BLOCK_ENTITIES stage and the highlight.
        if (minecraft.level != null && entity != null) {
            mainCamera.setup(entity, partialTick);
            PoseStack pose = new PoseStack();
            pose.mulPose(Axis.XP.rotationDegrees(mainCamera.getXRot()));
            pose.mulPose(Axis.YP.rotationDegrees(mainCamera.getYRot() + 180));
            for (BlockEntity blockEntity : minecraft.level.blockEntities())
                minecraft.getBlockEntityRenderDispatcher().render(blockEntity, partialTick, pose, buffers, mainCamera.getPosition());
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, pose, delta, mainCamera));
            if (minecraft.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                    && !NeoForge.EVENT_BUS.post(new RenderHighlightEvent.Block(hit, mainCamera, pose, buffers)).isCanceled())
                renderHitOutline(pose, buffers, hit.getBlockPos());
            buffers.endBatch();
        }
        GuiGraphics graphics = new GuiGraphics(minecraft, buffers);
        // Only the Post event fires here, while NeoForge also posts RenderGuiEvent.Pre before the
        // gui and lets it be cancelled.
        if (!minecraft.options.hideGui && minecraft.level != null) NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, delta));
        if (minecraft.screen != null) minecraft.screen.render(graphics, mouseX, mouseY, partialTick);
        graphics.flush();
    }
}
