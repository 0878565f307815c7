/*
 * Wires up the client side of the mod when it is constructed on the physical client. Listeners for
 * registration and setup events go on the mod bus passed in, while tick, input, tooltip, HUD and
 * world-render listeners go on the NeoForge game bus. The setup callback rearranges the creative
 * tab sections. Optional reflective hooks load extra classes chosen by JVM system properties.
 */
package dev.ralvebex.client;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.compat.cc.WorldComputerScreen;
import dev.ralvebex.module.DisketteItems;
import dev.ralvebex.module.MonitorModule;
import dev.ralvebex.module.UltraModules;

import java.util.List;

import moth.boxxed.panels.index.PanelCreativeTabs;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "dashpanels_ultra", dist = Dist.CLIENT)
public final class UltraClient {
    public UltraClient(IEventBus bus) {
        NeoForge.EVENT_BUS.addListener(ItemDescriptions::tooltip);
        NeoForge.EVENT_BUS.addListener(WheelPlacementScreen::hud);
        bus.addListener(WheelPlacementKeys::register);
        NeoForge.EVENT_BUS.addListener(WheelPlacementKeys::tick);
        // WheelPlacementKeys.scroll has both a double and an event overload. The lambda's typed
        // parameter selects the event version and tells the bus which event class to deliver.
        NeoForge.EVENT_BUS.addListener((InputEvent.MouseScrollingEvent event) -> WheelPlacementKeys.scroll(event));
        // The method reference is resolved only when MonitorModule.hasComputerCraft() passes.
        if (MonitorModule.hasComputerCraft())
            NeoForge.EVENT_BUS.addListener(WorldComputerScreen::opening);
        bus.addListener(PedalItemRenderer::register);
        SpeakerModels.init();
        KeyboardModels.init();
        MonitorModels.init();
        ComputerModels.init();
        GearModels.init();
        ExtraModels.init();
        MachineHold.init();
        NeoForge.EVENT_BUS.addListener(SignalWireRenderer::tick);
        NeoForge.EVENT_BUS.addListener(SignalWireRenderer::scroll);
        NeoForge.EVENT_BUS.addListener(SignalWireRenderer::render);
        NeoForge.EVENT_BUS.addListener(SignalWireRenderer::hud);
        NeoForge.EVENT_BUS.addListener(FanAudio::tick);
        // HIGH priority makes ModuleHover::render run before NORMAL-priority listeners of the same
        // event.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, ModuleHover::render);
        bus.addListener(UltraClient::registerRenderers);
        NeoForge.EVENT_BUS.addListener(PanelTextureRenderer::flush);
        // Gives PanelTextureRenderer.LAYER its own buffer among the fixed render buffers.
        bus.addListener((net.neoforged.neoforge.client.event.RegisterRenderBuffersEvent event) -> event.registerRenderBuffer(PanelTextureRenderer.LAYER));
        // enqueueWork runs this block on the main thread after client setup, not on the parallel
        // setup worker. That matters because the tab sections edited here are shared static state.
        bus.addListener((net.neoforged.fml.event.lifecycle.FMLClientSetupEvent event) -> event.enqueueWork(() -> {
            if (net.neoforged.fml.ModList.get().isLoaded("create"))
                dev.ralvebex.compat.create.UltraPonder.register();
            // Builds a separate decorations section, and every Kind whose toy() is true is added
            // to it in enum order.
            moth.boxxed.panels.util.CustomSectionTextured decor = (moth.boxxed.panels.util.CustomSectionTextured)
                    new moth.boxxed.panels.util.CustomSectionTextured(ResourceLocation.fromNamespaceAndPath("dashpanels_ultra", "decorations"))
                            .setTitle(Component.translatable("creativetab.dashpanels_ultra.decorations"))
                            .setTexture(moth.boxxed.panels.Dashpanels.path("dashpanels"));
            for (UltraModules.Kind kind : UltraModules.Kind.values())
                if (kind.toy()) decor.add(UltraModules.ITEMS.get(kind).get());
            // Each registry-dependent entry of the modules section is wrapped so it calls the
            // original and drops any stack that isToy matches. Entries of other types are kept
            // unchanged.
            PanelCreativeTabs.MODULES_SECTION.items().conglomerate.replaceAll(entry ->
                    entry instanceof net.mcexpanded.fancytabsections.creativetab.ConglomerateOfItems.RegistryDependentEntry provider
                            ? (net.mcexpanded.fancytabsections.creativetab.ConglomerateOfItems.RegistryDependentEntry)
                                    registry -> provider.add(registry).stream().filter(stack -> !isToy(stack)).toList() : entry);
            net.mcexpanded.fancytabsections.FancyTabSections.addSection(moth.boxxed.panels.Dashpanels.path("dashpanels"), decor);
            PanelCreativeTabs.TOOLS_SECTION.add(DashPanelsUltra.SPEAKER.get());
            PanelCreativeTabs.TOOLS_SECTION.add(DashPanelsUltra.SIGNAL_WIRE.get());
            // The five diskettes are appended to the tools section in this fixed order, between
            // the signal wire and the remote wire.
            for (net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.Item> disk : List.of(
                    DisketteItems.CC, DisketteItems.RADAR, DisketteItems.GAME, DisketteItems.TETRIS, DisketteItems.MAZE))
                PanelCreativeTabs.TOOLS_SECTION.add(disk.get());
            PanelCreativeTabs.TOOLS_SECTION.add(DashPanelsUltra.REMOTE_WIRE.get());
            PanelCreativeTabs.TOOLS_SECTION.add(DashPanelsUltra.MODULE_LINKER.get());
            PanelCreativeTabs.TOOLS_SECTION.add(DashPanelsUltra.TUTORIAL_BOOK.get());
            if (net.neoforged.fml.ModList.get().isLoaded("create"))
                PanelCreativeTabs.MAIN_SECTION.add(dev.ralvebex.compat.create.CreateGearbox.BLOCK.get());
        }));
        NeoForge.EVENT_BUS.addListener(PlacementPreview::render);
        NeoForge.EVENT_BUS.addListener(WheelSelectionOutline::render);
        NeoForge.EVENT_BUS.addListener(ModuleLinkHighlight::render);
        NeoForge.EVENT_BUS.addListener(ClientControl::tick);
        NeoForge.EVENT_BUS.addListener(KeyboardCapture::tick);
        // Boolean.getBoolean is true only when the named system property equals "true", ignoring
        // case, so normal launches skip this. The loaded class needs a public static no-argument
        // register method, and any reflective failure aborts mod construction.
        if (Boolean.getBoolean("ultra.stressV22")) {
            try {
                Class.forName("dev.ralvebex.gametest.PackStressV22").getMethod("register").invoke(null);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        }
        // The property checks run top to bottom and the first true one picks the class. If none is
        // set, ClientRenderCheck is loaded.
        if (Boolean.getBoolean("ultra.renderCheck")) {
            try {
                Class.forName(Boolean.getBoolean("ultra.gearAnimationOnly")
                        ? "dev.ralvebex.gametest.GearAnimationAudit"
                        : Boolean.getBoolean("ultra.gearReworkAudit")
                        ? "dev.ralvebex.gametest.GearReworkClientAudit"
                        : Boolean.getBoolean("ultra.ghostAudit") ? "dev.ralvebex.gametest.GhostPreviewAudit"
                        : Boolean.getBoolean("ultra.slowAudit") ? "dev.ralvebex.gametest.SlowClientAudit"
                        : Boolean.getBoolean("ultra.fpsBenchmark") ? "dev.ralvebex.gametest.ModuleFpsBenchmark"
                        : Boolean.getBoolean("ultra.birthdayCheck") ? "dev.ralvebex.gametest.BirthdayClientCheck"
                        : Boolean.getBoolean("ultra.stage7Check") ? "dev.ralvebex.gametest.Stage7ClientCheck"
                        : Boolean.getBoolean("ultra.stage3Check") ? "dev.ralvebex.gametest.Stage3ClientCheck"
                        : "dev.ralvebex.gametest.ClientRenderCheck")
                        .getMethod("register").invoke(null);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Developer render harness unavailable", error);
            }
        }
    }

    /**
     * Also matches ROTARY_GROUP. A ROTARY_GROUP item is therefore removed from the modules section
     * even though the decorations section gets it only if its own toy() is true.
     */
    private static boolean isToy(net.minecraft.world.item.ItemStack stack) {
        for (UltraModules.Kind kind : UltraModules.Kind.values())
            if ((kind.toy() || kind == UltraModules.Kind.ROTARY_GROUP) && stack.is(UltraModules.ITEMS.get(kind).get())) return true;
        return false;
    }

    /**
     * The gearbox renderer is registered only when create is loaded, which matches the gearbox tab
     * entry added in setup.
     */
    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(DashPanelsUltra.PANEL_ENTITY.get(), UltraPanelRenderer::new);
        if (net.neoforged.fml.ModList.get().isLoaded("create"))
            event.registerBlockEntityRenderer(dev.ralvebex.compat.create.CreateGearbox.ENTITY.get(),
                    dev.ralvebex.compat.create.GearboxRenderer::new);
    }
}
