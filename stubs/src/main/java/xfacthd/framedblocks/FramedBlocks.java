// Stand-in for Framed Blocks' mod class: its namespace and the hammer, the one item of it that this tree uses.
package xfacthd.framedblocks;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class FramedBlocks {
    public static final String MOD_ID = "framedblocks";
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    public static final DeferredItem<Item> FRAMED_HAMMER = ITEMS.register("framed_hammer", () -> new Item(new Item.Properties().stacksTo(1)));

    private FramedBlocks() {}

    /** What the game does when it constructs Framed Blocks. Call before the registry events fire. */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
    }
}
