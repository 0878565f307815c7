// Stand-in for FancyTabSections' entry point: the sections added to each creative tab.
package net.mcexpanded.fancytabsections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcexpanded.fancytabsections.creativetab.TabSection;
import net.minecraft.resources.ResourceLocation;

public final class FancyTabSections {
    public static final Map<ResourceLocation, List<TabSection>> SECTIONS = new HashMap<>();

    private FancyTabSections() {
    }

    public static void addSection(ResourceLocation tab, TabSection section) {
        SECTIONS.computeIfAbsent(tab, t -> new ArrayList<>()).add(section);
    }
}
