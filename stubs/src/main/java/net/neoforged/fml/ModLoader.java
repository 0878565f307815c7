// Stand-in for FML's ModLoader: the host's loading steps, which the example and the tests call in this order.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterRenderBuffersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/*
 * The host's steps, in this order, each once per JVM:
 *   1. ModLoader.markLoaded(ModLoader.STAND_IN_MODS)  marks mod ids loaded in ModList (add more ids if wanted).
 *   2. IEventBus bus = ModLoader.createModBus()       builds the mod bus (ModLoader.modBus() returns it later).
 *   3. the host constructs the @Mod classes with it, e.g. new DashPanelsUltra(bus), new UltraClient(bus).
 *   4. ModLoader.finishLoading()                      runs, in order: fireRegistryEvents, commonSetup, clientSetup,
 *      registerPayloads, registerKeyMappings, registerRenderers, registerClientExtensions, registerRenderBuffers,
 *      registerCapabilities (each may also be called alone, in that order).
 * Every event goes to the mod bus; work that setup listeners enqueue runs right after their event.
 */
public final class ModLoader {
    /** The mod itself, the platform, and every mod with a stand-in here. */
    public static final List<String> STAND_IN_MODS = List.of("minecraft", "neoforge", "dashpanels_ultra", "dashpanels",
            "computercraft", "create", "ponder", "create_radar", "sable", "sable_schematic_api", "drivebysable",
            "drivebywire", "fancytabsections", "dashpanelsextra", "dashpanels_expanded", "alltheleaks", "framedblocks");

    private static IEventBus modBus;

    private ModLoader() {}

    public static void markLoaded(Collection<String> modIds) {
        ModList.get().loaded.addAll(modIds);
    }

    public static IEventBus createModBus() {
        if (modBus != null) throw new IllegalStateException("The mod bus exists already");
        // One bus serves every mod here, whereas FML gives each mod container its own bus.
        return modBus = BusBuilder.builder().build();
    }

    public static IEventBus modBus() {
        if (modBus == null) throw new IllegalStateException("createModBus has not run");
        return modBus;
    }

    public static void finishLoading() {
        fireRegistryEvents();
        commonSetup();
        // Client setup always runs here; FML fires it only on the physical client.
        clientSetup();
        registerPayloads();
        registerKeyMappings();
        registerRenderers();
        registerClientExtensions();
        registerRenderBuffers();
        registerCapabilities();
    }

    /** One RegisterEvent per registry: BLOCK, ITEM and BLOCK_ENTITY_TYPE first, then the rest of BuiltInRegistries.REGISTRY. */
    public static void fireRegistryEvents() {
        List<Registry<?>> order = new ArrayList<>(List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK_ENTITY_TYPE));
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) if (!order.contains(registry)) order.add(registry);
        for (Registry<?> registry : order) modBus().post(new RegisterEvent(registry.key(), registry));
    }

    public static void commonSetup() {
        postAndRun(new FMLCommonSetupEvent());
    }

    public static void clientSetup() {
        postAndRun(new FMLClientSetupEvent());
    }

    public static void registerPayloads() {
        modBus().post(new RegisterPayloadHandlersEvent());
    }

    /** The mappings join Minecraft.getInstance().options.keyMappings. */
    public static void registerKeyMappings() {
        modBus().post(new RegisterKeyMappingsEvent());
    }

    /** The providers join BlockEntityRenderers (used by the block entity render dispatcher). */
    public static void registerRenderers() {
        modBus().post(new EntityRenderersEvent.RegisterRenderers());
    }

    /** The registered extensions are found with IClientItemExtensions.of(item). */
    public static void registerClientExtensions() {
        modBus().post(new RegisterClientExtensionsEvent());
    }

    /** Returns the render types that asked for a fixed buffer. */
    public static List<RenderType> registerRenderBuffers() {
        return modBus().post(new RegisterRenderBuffersEvent()).getRenderTypes();
    }

    /** The registered providers are found with BlockCapability.getCapability. */
    public static void registerCapabilities() {
        modBus().post(new RegisterCapabilitiesEvent());
    }

    private static void postAndRun(ParallelDispatchEvent event) {
        // Listeners run on this thread one after another, unlike FML, which dispatches setup
        // events to mods in parallel.
        modBus().post(event).runEnqueuedWork();
    }
}
