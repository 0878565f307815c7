// Stand-in for Dash Panels' PanelCreativeTabs: the sections of its creative tab (main blocks, modules, tools).
package moth.boxxed.panels.index;

import java.util.ArrayList;
import java.util.List;

import moth.boxxed.panels.Dashpanels;
import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.registry.ModulesRegistry;
import moth.boxxed.panels.util.CustomSectionTextured;

import net.mcexpanded.fancytabsections.FancyTabSections;
import net.mcexpanded.fancytabsections.creativetab.ConglomerateOfItems;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class PanelCreativeTabs {
    private static final ResourceLocation TAB = Dashpanels.path("dashpanels");
    public static final CustomSectionTextured MAIN_SECTION = section("main"), MODULES_SECTION = section("modules"), TOOLS_SECTION = section("tools");

    static {
        MAIN_SECTION.items().conglomerate.add((ConglomerateOfItems.RegistryDependentEntry) registries -> List.of(
                new ItemStack(PanelBlocks.PANEL.get()), new ItemStack(PanelBlocks.WALL_PANEL.get()), new ItemStack(PanelBlocks.CEILING_PANEL.get())));
        // Every registered module type's item, the add-ons' included.
        MODULES_SECTION.items().conglomerate.add((ConglomerateOfItems.RegistryDependentEntry) registries -> {
            List<ItemStack> stacks = new ArrayList<>();
            for (ModuleType<?> type : ModulesRegistry.MODULE_REGISTRY) if (type.associatedItem != null) stacks.add(new ItemStack(type.associatedItem));
            return stacks;
        });
        TOOLS_SECTION.items().conglomerate.add((ConglomerateOfItems.RegistryDependentEntry) registries -> List.of(
                new ItemStack(PanelItems.WRENCH.get()), new ItemStack(PanelItems.PAINT_BRUSH.get())));
    }

    private PanelCreativeTabs() {}

    private static CustomSectionTextured section(String name) {
        CustomSectionTextured section = new CustomSectionTextured(Dashpanels.path(name));
        section.setTitle(Component.translatable("creativetab.dashpanels." + name)).setTexture(Dashpanels.path(name));
        FancyTabSections.addSection(TAB, section);
        return section;
    }
}
