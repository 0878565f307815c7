// The host's part, as the game would do it: loads the mod and the mods it runs on (stand-ins), starts
// an in-memory server with one level and one player, runs a few ticks and prints what was registered.
// Run it with the README's start command, which attaches the stand-in mod loader (the mixin agent).
import com.cappe.dashpanelsextra.module.ExtraModules;
import dan200.computercraft.api.peripheral.PeripheralCapability;
import dan200.computercraft.shared.ModRegistry;
import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.client.UltraClient;
import dev.ralvebex.compat.create.CreateGearbox;
import dev.ralvebex.control.KeyboardAdapters;
import java.util.UUID;
import moth.boxxed.panels.Dashpanels;
import moth.boxxed.panels.DashpanelsClient;
import moth.boxxed.panels.api.panel.PanelType;
import moth.boxxed.panels.api.panel.skin.PanelSkinsServerManager;
import moth.boxxed.panels.api.registry.ModulesRegistry;
import net.identidade.dashpanels_expanded.ExpandedModules;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.MixinAgent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.spongepowered.asm.mixin.MixinEnvironment;
import xfacthd.framedblocks.FramedBlocks;

public class Start {
    /**
     * Runs in three stages: load every mod onto one mod bus, build and tick a world, then print
     * what the mods registered and exposed. The stages stay in this order because the world needs
     * registered blocks and the printouts need both the registries and the placed blocks.
     */
    public static void main(String[] args) {
        ModLoader.markLoaded(ModLoader.STAND_IN_MODS);
        IEventBus bus = ModLoader.createModBus();
        Dashpanels.register(bus);
        ModRegistry.register(bus);
        FramedBlocks.register(bus);
        ExtraModules.register(bus);
        ExpandedModules.register(bus);
        new DashPanelsUltra(bus);
        DashpanelsClient.register();
        new UltraClient(bus);
        // Loading ends here, before the server is built, because the two blocks placed below are
        // fetched through get() on entries that the mods registered on the bus.
        ModLoader.finishLoading();

        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, UUID.randomUUID(), "Player");
        server.getPlayerList().placeNewPlayer(player);
        BlockPos panel = new BlockPos(0, 64, 0), gearbox = new BlockPos(2, 64, 0);
        // Flag 3 is Minecraft's usual placement flags: neighbour block updates plus sync to
        // clients.
        level.setBlock(panel, DashPanelsUltra.PANEL.get().defaultBlockState(), 3);
        level.setBlock(gearbox, CreateGearbox.BLOCK.get().defaultBlockState(), 3);
        // Twenty ticks, one nominal second of game time, run before anything below is read.
        for (int i = 0; i < 20; i++) server.tick();

        print("blocks", BuiltInRegistries.BLOCK.keySet());
        print("items", BuiltInRegistries.ITEM.keySet());
        print("module types", ModulesRegistry.MODULE_REGISTRY.keySet());
        // Builds a throwaway module of each type at (0, 0) only to ask KeyboardAdapters whether it
        // can drive it. For the ExtraModules types, that construction also seeds their saved
        // fields through take.
        print("module types with key adapters", ModulesRegistry.MODULE_REGISTRY.keySet().stream()
                .filter(id -> KeyboardAdapters.supported(ModulesRegistry.MODULE_REGISTRY.get(id).create(0, 0))).toList());
        print("payloads", NetworkRegistry.channels());
        print("panel skins", PanelSkinsServerManager.MAP.get(PanelType.DEFAULT).skins());
        // Mixins apply as their targets load; the audit loads every target that has not loaded yet.
        MixinEnvironment.getCurrentEnvironment().audit();
        // This is printed after the audit, so the list also counts mixins whose targets nothing
        // above had loaded.
        print("mixins applied", MixinAgent.applied());
        // Each placed block is asked for the peripheral on its top face, and getType is called on
        // the result directly, so both blocks must offer one there.
        var peripherals = PeripheralCapability.get();
        print("peripherals", java.util.List.of(
                "ultra_panel: " + peripherals.getCapability(level, panel, Direction.UP).getType(),
                "gearbox: " + peripherals.getCapability(level, gearbox, Direction.UP).getType()));
        System.out.println("ticked " + level.getGameTime() + " ticks with " + level.getBlockEntity(panel));
        server.stop();
    }

    /**
     * Prints the count, then each value's string form. Values are sorted as text so the output
     * does not depend on the collection's iteration order, which means "10" comes before "9".
     */
    private static void print(String title, java.util.Collection<?> values) {
        System.out.println(title + " (" + values.size() + "):");
        values.stream().map(String::valueOf).sorted().forEach(value -> System.out.println("  " + value));
    }
}
