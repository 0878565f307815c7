// Stand-in for Minecraft's Inventory: a player's 36 main slots (0-8 the hotbar, selected is the held one) and the off hand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final Player player;
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    public int selected;

    public Inventory(Player player) { this.player = player; }

    public ItemStack getSelected() { return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY; }

    // Slots 0-35 are the main slots, 36 the off hand.
    @Override public int getContainerSize() { return items.size() + offhand.size(); }

    /**
     * Minecraft puts four armor slots at 36-39 and the off hand at 40; there are no armor slots
     * here.
     */
    @Override public ItemStack getItem(int slot) { return slot < items.size() ? items.get(slot) : offhand.get(slot - items.size()); }

    @Override public void setItem(int slot, ItemStack stack) {
        if (slot < items.size()) items.set(slot, stack);
        else offhand.set(slot - items.size(), stack);
    }

    public boolean add(ItemStack stack) { return add(-1, stack); }

    // Moves the stack in (slot -1: onto matching stacks, then into free slots); what is added leaves the given stack.
    // True when all of it went in; a player with instabuild takes everything.
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot >= 0) {
            if (!items.get(slot).isEmpty()) return false;
            items.set(slot, stack.copyAndClear());
            return true;
        }
        // Merging walks slots 0-35 in order, where Minecraft first tries the selected slot and
        // then the off hand.
        for (ItemStack existing : items)
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack)) {
                int moved = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
                existing.grow(Math.max(moved, 0));
                stack.shrink(Math.max(moved, 0));
            }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++)
            if (items.get(i).isEmpty()) items.set(i, stack.split(stack.getMaxStackSize()));
        if (player.getAbilities().instabuild) stack.setCount(0);
        return stack.isEmpty();
    }
}
