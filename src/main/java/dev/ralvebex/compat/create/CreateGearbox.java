/*
 * Declares deferred registers for the gearbox block, its block item and its block entity type
 * under the Ultra mod id. register attaches all three to the mod bus; once the bus has fired its
 * registry events, BLOCK and ENTITY resolve and are read by GearboxBlock and the placing code.
 */
package dev.ralvebex.compat.create;

import dev.ralvebex.DashPanelsUltra;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The Create gearbox's block, item and block entity. This class is loaded only when Create is. */
public final class CreateGearbox {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(DashPanelsUltra.MOD_ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(DashPanelsUltra.MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, DashPanelsUltra.MOD_ID);

    public static final DeferredBlock<GearboxBlock> BLOCK = BLOCKS.register("gearbox",
            () -> new GearboxBlock(BlockBehaviour.Properties.of().strength(2f).noOcclusion()));

    /**
     * The block entity type is built against BLOCK.get(), which works only because this supplier
     * runs during registration after the block itself has been registered; build(null) passes no
     * data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GearboxBlockEntity>> ENTITY =
            BLOCK_ENTITIES.register("gearbox", () -> BlockEntityType.Builder.of(GearboxBlockEntity::new, BLOCK.get()).build(null));

    static {
        // The block item is queued in a static block, so it is in ITEMS before register runs,
        // whichever of register or BLOCK first touches the class.
        ITEMS.registerSimpleBlockItem("gearbox", BLOCK);
    }

    private CreateGearbox() {}

    /**
     * Must run before the bus fires its registry events, or BLOCK.get() and ENTITY.get() have
     * nothing bound to return.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
    }
}
