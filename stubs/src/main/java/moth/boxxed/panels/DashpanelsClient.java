// Stand-in for Dash Panels' client setup: feeds module holds (ended once the use button is up), the placement preview and module hover tooltips.
package moth.boxxed.panels;

import java.util.ArrayList;
import java.util.List;

import moth.boxxed.panels.api.module.PlacementManager;
import moth.boxxed.panels.api.module.interaction.ModuleHoldInteractionManager;
import moth.boxxed.panels.api.module.tooltip.IHoverTooltip;
import moth.boxxed.panels.api.module.tooltip.TooltipContext;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class DashpanelsClient {
    private DashpanelsClient() {}

    /** What the game does when it sets up Dash Panels on the client. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            // A hold lasts only while the use button is held.
            if (!Minecraft.getInstance().options.keyUse.isDown()) ModuleHoldInteractionManager.stop();
            ModuleHoldInteractionManager.tick();
        });
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES)
                PlacementManager.render(event.getCamera().getPosition(), event.getPoseStack());
        });
        NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post event) -> {
            ModuleHoldInteractionManager.renderGui(event.getGuiGraphics(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
            hoverTooltip(event.getGuiGraphics());
        });
    }

    /** Lines of the selected module under the crosshair, drawn beside it. */
    private static void hoverTooltip(GuiGraphics graphics) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || !(mc.hitResult instanceof BlockHitResult hit)
                || !(mc.level.getBlockEntity(hit.getBlockPos()) instanceof AbstractPanelBlockEntity panel)
                || !(panel.getModule(panel.getSelectedModule(mc.player)) instanceof IHoverTooltip hover)) return;
        List<Component> lines = new ArrayList<>();
        hover.addLines(new TooltipContext(mc.player), lines);
        int y = graphics.guiHeight() / 2 + 8;
        for (Component line : lines) {
            graphics.drawString(mc.font, line, graphics.guiWidth() / 2 + 8, y, 0xFFFFFFFF);
            y += 10;
        }
    }
}
