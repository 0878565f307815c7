/*
 * Each frame, after block entities have drawn, checks whether the player holds the module linker
 * carrying a source panel id, dimension and module name, and if the dimension matches scans every
 * block within interaction reach for the panel whose RemoteGraph id equals that source. On the
 * first match it draws gold outline boxes around that module's shape, placed by the panel's module
 * matrix: Ultra panels supply their own, other panels go through StockPanelSupport. Nothing is
 * kept between frames.
 */
package dev.ralvebex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.network.RemoteGraph;
import dev.ralvebex.panel.StockPanelSupport;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Outlines the source module stored in the held module linker, on a panel within reach. */
public final class ModuleLinkHighlight {
    private ModuleLinkHighlight() {}

    public static void render(RenderLevelStageEvent event) {
        // The event fires once per stage, so this filter makes the outline draw once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || !mc.player.getMainHandItem().is(DashPanelsUltra.MODULE_LINKER.get())) return;
        // copyTag gives a separate tag, so reading it leaves the held stack untouched.
        CompoundTag data = mc.player.getMainHandItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A source stored in another dimension is skipped, since positions in this level could not
        // belong to it.
        if (!data.hasUUID("source") || !data.getString("dimension").equals(mc.level.dimension().location().toString())) return;
        // The source was clicked with this linker, so the search stays within the player's reach.
        int reach = (int) Math.ceil(mc.player.blockInteractionRange());
        BlockPos centre = mc.player.blockPosition();
        // The scan covers (2·reach+1)³ positions; for example a reach of 4.5 rounds up to 5,
        // giving 11³ = 1331 lookups per frame.
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-reach, -reach, -reach), centre.offset(reach, reach, reach))) {
            if (!(mc.level.getBlockEntity(pos) instanceof AbstractPanelBlockEntity panel)
                    || !RemoteGraph.id(panel).equals(data.getUUID("source"))) continue;
            Module module = panel.getModule(data.getString("module"));
            // If the matching panel no longer has that module the search ends there rather than
            // looking for another panel.
            if (module == null) return;
            PoseStack pose = event.getPoseStack();
            Vec3 camera = event.getCamera().getPosition();
            pose.pushPose();
            // Translating by the block position minus the camera position puts the box in the
            // camera-relative space this stage renders in.
            pose.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
            // The matrix maps module-local coordinates onto the panel block, so the module's own
            // shape boxes can be drawn as they are.
            pose.mulPose(panel instanceof UltraPanelBlockEntity ultra ? ultra.moduleMatrix(module) : StockPanelSupport.matrix(panel, module));
            VertexConsumer lines = mc.renderBuffers().bufferSource().getBuffer(RenderType.lines());
            // Gold lines, slightly outside the module so they do not z-fight with it.
            for (AABB box : module.getVoxelShape().toAabbs()) LevelRenderer.renderLineBox(pose, lines, box.inflate(0.01), 1f, 0.8f, 0.2f, 1f);
            // The pose is restored before returning, leaving the stack as other renderers at this
            // stage expect; only the first matching panel is ever drawn.
            pose.popPose();
            return;
        }
    }
}
