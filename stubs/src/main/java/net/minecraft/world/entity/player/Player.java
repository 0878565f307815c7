// Stand-in for Minecraft's Player: inventory and held items, abilities, open menu, messages and reach.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
    // Every displayClientMessage, chat and action bar alike, in order.
    public final List<Component> messages = new ArrayList<>();
    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu = new InventoryMenu(this);
    public AbstractContainerMenu containerMenu = inventoryMenu;

    protected Player(Level level, UUID uuid, String name) {
        super(level, uuid);
        this.name = name;
    }

    public Component getName() { return Component.literal(name); }

    public Inventory getInventory() { return inventory; }

    public Abilities getAbilities() { return abilities; }

    public boolean isCreative() { return abilities.instabuild; }

    public boolean mayBuild() { return abilities.mayBuild; }

    public boolean isLocalPlayer() { return false; }

    /**
     * Always RIGHT here; Minecraft reads the player's main-hand setting.
     */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    @Override public float getEyeHeight() { return isShiftKeyDown() ? 1.27F : 1.62F; }

    /**
     * Fixed here, where Minecraft reads it from an attribute.
     */
    public double blockInteractionRange() { return 4.5; }

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }

    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.items.set(inventory.selected, stack);
        else inventory.offhand.set(0, stack);
    }

    // The stack would become an item entity; here it goes to the level's drop list.
    public void drop(ItemStack stack, boolean includeThrowerName) { level().drop(stack); }

    public void displayClientMessage(Component message, boolean actionBar) { messages.add(message); }

    public void closeContainer() { containerMenu = inventoryMenu; }
}
