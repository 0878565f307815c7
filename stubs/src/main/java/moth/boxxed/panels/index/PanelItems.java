// Stand-in for Dash Panels' PanelItems: its tools, panel block items and stock module items.
package moth.boxxed.panels.index;

import java.util.HashSet;

import moth.boxxed.panels.Dashpanels;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class PanelItems {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(Dashpanels.MOD_ID);

    public static final DeferredItem<Item> WRENCH = ITEMS.register("wrench", () -> {
        Item wrench = new WrenchItem(new Item.Properties().stacksTo(1));
        // Minecraft fills item tags from data packs when they load, but this stub puts the wrench
        // into the wrench tag from code as the item registers.
        Item.TAGS.computeIfAbsent(PanelTags.Items.WRENCH, tag -> new HashSet<>()).add(wrench);
        return wrench;
    });
    public static final DeferredItem<Item> PAINT_BRUSH = ITEMS.register("paint_brush", () -> new Item(new Item.Properties().stacksTo(1)));

    static {
        ITEMS.registerSimpleBlockItem("panel", PanelBlocks.PANEL);
        ITEMS.registerSimpleBlockItem("wall_panel", PanelBlocks.WALL_PANEL);
        ITEMS.registerSimpleBlockItem("ceiling_panel", PanelBlocks.CEILING_PANEL);
        ITEMS.registerSimpleBlockItem("stripped_cable", PanelBlocks.STRIPPED_CABLE);
    }

    public static final DeferredItem<Item> JOYSTICK = module("joystick"), KNOB = module("knob"),
            CONTROL_LEVER = module("control_lever"), MOMENTARY_SWITCH = module("momentary_switch"),
            PUSH_BUTTON = module("push_button"), SWITCH = module("switch"), INDICATOR_BULB = module("indicator_bulb"),
            SEVEN_SEGMENT = module("seven_segment"), LABEL = module("label");

    private PanelItems() {}

    private static DeferredItem<Item> module(String name) { return ITEMS.register(name, () -> new Item(new Item.Properties())); }
}
