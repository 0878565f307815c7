// Stand-in for a FancyTabSections section: a titled, textured group of items in a creative tab.
package net.mcexpanded.fancytabsections.creativetab;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public class TabSection {
    public final ResourceLocation id;
    public Component title;
    public ResourceLocation texture;
    private final ConglomerateOfItems items = new ConglomerateOfItems();

    public TabSection(ResourceLocation id) {
        this.id = id;
    }

    public TabSection setTitle(Component title) {
        this.title = title;
        return this;
    }

    public TabSection setTexture(ResourceLocation texture) {
        this.texture = texture;
        return this;
    }

    public TabSection add(ItemLike item) {
        items.add(item);
        return this;
    }

    public ConglomerateOfItems items() {
        return items;
    }
}
