// Stand-in for ComputerCraft's ModRegistry: the computer block, its block entity and item, and the computer menu type.
package dan200.computercraft.shared;

import dan200.computercraft.shared.computer.blocks.ComputerBlock;
import dan200.computercraft.shared.computer.blocks.ComputerBlockEntity;
import dan200.computercraft.shared.computer.inventory.ComputerMenuWithoutInventory;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModRegistry {
    private ModRegistry() {}

    /** What the game does when it constructs ComputerCraft. Call before the registry events fire. */
    public static void register(IEventBus bus) {
        Blocks.REGISTER.register(bus);
        BlockEntities.REGISTER.register(bus);
        Items.REGISTER.register(bus);
    }

    public static final class Blocks {
        private static final DeferredRegister.Blocks REGISTER = DeferredRegister.createBlocks("computercraft");
        public static final DeferredBlock<ComputerBlock> COMPUTER_NORMAL = REGISTER.register("computer_normal",
                () -> new ComputerBlock(BlockBehaviour.Properties.of().strength(2f)));

        private Blocks() {}
    }

    public static final class BlockEntities {
        private static final DeferredRegister<BlockEntityType<?>> REGISTER = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "computercraft");
        public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ComputerBlockEntity>> COMPUTER_NORMAL = REGISTER.register("computer_normal",
                () -> BlockEntityType.Builder.of(ComputerBlockEntity::new, Blocks.COMPUTER_NORMAL.get()).build(null));

        private BlockEntities() {}
    }

    public static final class Items {
        private static final DeferredRegister.Items REGISTER = DeferredRegister.createItems("computercraft");
        public static final DeferredItem<BlockItem> COMPUTER_NORMAL = REGISTER.registerSimpleBlockItem("computer_normal", Blocks.COMPUTER_NORMAL);

        private Items() {}
    }

    /**
     * This menu type is never put into a registry, and register never touches Menus, unlike
     * ComputerCraft, which registers its menu types.
     */
    public static final class Menus {
        private static final MenuType<ComputerMenuWithoutInventory> COMPUTER_TYPE = new MenuType<>();
        public static final Supplier<MenuType<ComputerMenuWithoutInventory>> COMPUTER = () -> COMPUTER_TYPE;

        private Menus() {}
    }
}
