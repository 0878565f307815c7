/*
 * Entry point for the mod. Static fields queue the mod's blocks, items, the panel block entity
 * type and a panel module type in deferred registers; the constructor then attaches those
 * registers to the mod event bus so NeoForge creates the entries. The constructor also turns on
 * compatibility hooks only for companion mods that are loaded, and defers adapter setup to common
 * setup. It then wires game-bus listeners for panel and tool clicks, remote graph ticking and
 * cleanup, and mod-bus network message registration.
 */
package dev.ralvebex;

import dev.ralvebex.compat.PhotomancyCompat;
import dev.ralvebex.compat.cc.CcCompat;
import dev.ralvebex.compat.create.CreateGearbox;
import dev.ralvebex.control.ControlServer;
import dev.ralvebex.control.ControllerInteraction;
import dev.ralvebex.control.KeyboardAdapters;
import dev.ralvebex.gear.GearLeverAdapter;
import dev.ralvebex.gear.GearLeverModule;
import dev.ralvebex.item.ComputerSpeakerItem;
import dev.ralvebex.item.ModuleLinkerItem;
import dev.ralvebex.item.RemoteWireItem;
import dev.ralvebex.item.SignalWireItem;
import dev.ralvebex.item.ToolInteractions;
import dev.ralvebex.module.DisketteItems;
import dev.ralvebex.module.UltraModules;
import dev.ralvebex.network.RemoteGraph;
import dev.ralvebex.network.UltraMessage;
import dev.ralvebex.panel.PanelInteractions;
import dev.ralvebex.panel.UltraPanelBlock;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.registry.ModulesRegistry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(DashPanelsUltra.MOD_ID)
public final class DashPanelsUltra {

    public static final String MOD_ID = "dashpanels_ultra";

    /**
     * Deferred registers only hold suppliers; nothing is built until the register is attached to
     * the mod bus in the constructor.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);

    public static final DeferredItem<SignalWireItem> SIGNAL_WIRE = ITEMS.register("signal_wire",
            () -> new SignalWireItem(new Item.Properties()));

    public static final DeferredItem<ComputerSpeakerItem> SPEAKER = ITEMS.register("speaker",
            () -> new ComputerSpeakerItem(new Item.Properties()));

    public static final DeferredItem<Item> TUTORIAL_BOOK = ITEMS.register("tutorial_book",
            () -> new Item(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<RemoteWireItem> REMOTE_WIRE = ITEMS.register("remote_wire",
            () -> new RemoteWireItem(new Item.Properties()));

    public static final DeferredItem<ModuleLinkerItem> MODULE_LINKER = ITEMS.register("module_linker",
            () -> new ModuleLinkerItem(new Item.Properties()));

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MOD_ID);

    public static final DeferredBlock<UltraPanelBlock> PANEL = BLOCKS.register("ultra_panel",
            () -> new UltraPanelBlock(BlockBehaviour.Properties.of().strength(2f).noOcclusion().dynamicShape()));

    /**
     * The supplier calls PANEL.get(), so it is only safe once the block registry has fired;
     * deferring the lookup inside the lambda keeps class loading from touching the block too
     * early.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<UltraPanelBlockEntity>> PANEL_ENTITY =
            BLOCK_ENTITIES.register("ultra_panel",
                    () -> BlockEntityType.Builder.of(UltraPanelBlockEntity::new, PANEL.get()).build(null));

    public static final DeferredItem<Item> GEAR_LEVER = ITEMS.register("gear_lever",
            () -> new Item(new Item.Properties()));

    public static final DeferredRegister<ModuleType<?>> MODULES =
            DeferredRegister.create(ModulesRegistry.MODULE_REGISTRY, MOD_ID);

    /**
     * Binds the gear lever module factory to the gear_lever item, which the supplier resolves
     * through GEAR_LEVER.get() when the module registry fires.
     */
    public static final DeferredHolder<ModuleType<?>, ModuleType<GearLeverModule>> GEAR_LEVER_TYPE =
            MODULES.register("gear_lever",
                    () -> new ModuleType<>(GearLeverModule::new, GEAR_LEVER.get()));

    static {
        // Runs during class initialisation, which comes before ITEMS.register(bus) in the
        // constructor; NeoForge rejects new entries on a deferred register after it has been
        // attached to the bus.
        ITEMS.registerSimpleBlockItem("ultra_panel", PANEL);
    }

    /**
     * The bus passed in is the mod event bus, used for registries, setup and payload registration;
     * per-game events go to NeoForge.EVENT_BUS below.
     */
    public DashPanelsUltra(IEventBus bus) {
        UltraModules.init();
        DisketteItems.init();

        // Each compatibility hook is registered only when the matching mod id is present, so
        // installs without that mod skip it.
        if (ModList.get().isLoaded("computercraft")) {
            CcCompat.register(bus);
        }

        if (ModList.get().isLoaded("create")) {
            CreateGearbox.register(bus);
        }

        MODULES.register(bus);

        // enqueueWork moves adapter registration onto the main thread after the parallel setup
        // phase, where shared registries are written.
        bus.addListener((final FMLCommonSetupEvent event) -> event.enqueueWork(() -> {
            UltraModules.adapters();
            if (ModList.get().isLoaded("sable_schematic_api")) {
                PhotomancyCompat.init();
            }
            // Uses the same id as the gear_lever module type, so keyboard input for that module
            // reaches GearLeverAdapter.
            KeyboardAdapters.register(ResourceLocation.fromNamespaceAndPath(MOD_ID, "gear_lever"), new GearLeverAdapter());
        }));
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);

        NeoForge.EVENT_BUS.addListener(PanelInteractions::leftClick);
        // HIGHEST priority lets tool handling see use and attack events before listeners at lower
        // priority, such as the HIGH right-click controller handler below.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ToolInteractions::use);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ToolInteractions::attack);
        NeoForge.EVENT_BUS.addListener(RemoteGraph::tick);

        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, ControllerInteraction::rightClick);
        // RemoteGraph is static state, so it is cleared when a server stops and does not carry
        // over into the next world in the same game session.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> RemoteGraph.clear());
        // Logout ends any control session for that player; the instanceof check limits this to
        // server-side players.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                ControlServer.stop(player);
            }
        });
        bus.addListener(UltraMessage::register);
    }
}
