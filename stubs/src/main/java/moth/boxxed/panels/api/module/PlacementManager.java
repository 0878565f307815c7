// Stand-in for Dash Panels' PlacementManager: the client-side preview of a module item held over a panel.
package moth.boxxed.panels.api.module;

import com.mojang.blaze3d.vertex.PoseStack;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class PlacementManager {
    private PlacementManager() {}

    /** Modules are never dragged around on a panel here. */
    public static boolean isMovingModule(Module module) { return false; }

    /** Draws the module that the held item would place where the crosshair hits a panel. */
    public static void render(Vec3 camera, PoseStack pose) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || !(mc.hitResult instanceof BlockHitResult hit)
                || !(mc.level.getBlockEntity(hit.getBlockPos()) instanceof AbstractPanelBlockEntity panel)) return;
        Module preview = panel.modulePreview(mc.player.getMainHandItem(), hit);
        if (preview == null) return;
        preview.setParentBE(panel);
        BlockPos pos = panel.getBlockPos();
        pose.pushPose();
        pose.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
        panel.transformPanelClipping(pose);
        panel.getIndividualModuleTransform().accept(preview, pose);
        preview.render(panel, pose, 0f, mc.renderBuffers().bufferSource(), LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }
}
