// Stand-in for the Sable Schematic API's CostLine: items charged by one rule, with a label.
package dev.rew1nd.sableschematicapi.api.blueprint.survival;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public record CostLine(ResourceLocation source, ItemStack stack, Component label) {
}
