// Stand-in for Dash Panels' AbstractPanelBlockEntity: a panel that holds modules, per-player selection, items and skin.
package moth.boxxed.panels.api.panel;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleHitResult;
import moth.boxxed.panels.api.module.ModuleMap;
import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.network.ModulesNetwork;
import moth.boxxed.panels.api.network.ModulesNetworkMember;
import moth.boxxed.panels.api.registry.ModulesRegistry;
import moth.boxxed.panels.index.PanelTags;
import moth.boxxed.panels.util.FlatAABB;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector2i;
import org.joml.Vector3f;

public abstract class AbstractPanelBlockEntity extends ModulesNetworkMember {
    public final PanelType panelType;
    public ModuleMap modules = new ModuleMap();
    public boolean init;
    /** One item per module, rebuilt by reconstructItems; dropped with the panel. */
    public Container container = new SimpleContainer(0);
    /** Modules that hold items of their own. */
    public final List<Container> subContainers = new ArrayList<>();
    public ResourceLocation skin;
    public int skinColor = 0xFFFFFFFF;
    private final Map<UUID, String> selected = new HashMap<>();
    private final Map<UUID, Vec3> selectedAt = new HashMap<>();

    public AbstractPanelBlockEntity(PanelType panelType, BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        this.panelType = panelType;
    }

    /** Poses panel space (pixels/16, surface at y = 0, +y out of the surface) in block space. */
    public abstract void transformPanelClipping(PoseStack pose);

    /** The surface size in pixels. */
    public abstract Vector2i getContentArea();

    /** Per module, from panel space into module space. */
    public abstract BiConsumer<Module, PoseStack> getIndividualModuleTransform();

    public void renderTransform(PoseStack pose) {}

    public void init() {
        if (level != null && !level.isClientSide) getOrCreate();
    }

    @Override
    public ModuleMap getModules() { return modules; }

    /** The module of that name, null for null, "" or an unknown name. */
    public Module getModule(String name) { return name == null || name.isEmpty() ? null : modules.normalGet(name); }

    public void addModule(String name, Module module) {
        module.setName(name);
        module.setParentBE(this);
        modules.put(name, module);
    }

    public Module removeModule(String name) { return modules.remove(name); }

    public void renameModule(String oldName, String newName) {
        if (!modules.rename(oldName, newName)) return;
        selected.replaceAll((player, name) -> name.equals(oldName) ? newName : name);
        blockChanged();
    }

    public void clearModules() { modules.clear(); }

    /** Selects a module for the player; the point is in panel space with the module position added, or null. */
    public void setSelectedModule(Player player, Vec3 point, String name) {
        selected.put(player.getUUID(), name);
        selectedAt.put(player.getUUID(), point);
    }

    public String getSelectedModule(Player player) { return selected.get(player.getUUID()); }

    /** Takes the player's selected module off the panel and hands its item back. */
    public boolean removeSelectedModule(Player player) {
        String name = getSelectedModule(player);
        Module module = getModule(name);
        if (module == null) return false;
        module.onRemove(player);
        removeModule(name);
        if (module.type.associatedItem != null) {
            ItemStack stack = new ItemStack((ItemLike) module.type.associatedItem);
            if (!player.getInventory().add(-1, stack)) player.drop(stack, false);
        }
        reconstructItems();
        ModulesNetwork network = getOrCreate();
        if (network != null) networkUpdate(network);
        else blockChanged();
        return true;
    }

    /** Rebuilds the container (one item per module) and the list of module containers. */
    public void reconstructItems() {
        container = new SimpleContainer(modules.size());
        subContainers.clear();
        int slot = 0;
        for (Module module : modules.values()) {
            if (module.type.associatedItem != null) container.setItem(slot, new ItemStack(module.type.associatedItem));
            slot++;
            if (module instanceof Container items) subContainers.add(items);
        }
    }

    public void setSkin(ResourceLocation skin) {
        this.skin = skin;
        blockChanged();
    }

    public void setSkinColor(int color) {
        skinColor = color;
        blockChanged();
    }

    /**
     * A module item is placed where it hits the surface, a wrench with sneak takes the selected
     * module off, other items go to the selected module.
     */
    public ItemInteractionResult onItemUse(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (stack.is(PanelTags.Items.WRENCH) && player.isShiftKeyDown()) {
            if (!level.isClientSide) removeSelectedModule(player);
            return ItemInteractionResult.SUCCESS;
        }
        if (ModuleType.isRegisteredModule(stack.getItem())) {
            if (!level.isClientSide) place(stack, player, hit);
            return ItemInteractionResult.SUCCESS;
        }
        Module module = getModule(getSelectedModule(player));
        if (module == null) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        ItemInteractionResult result = module.onItemUse(stack, level, player);
        if (!level.isClientSide) blockChanged();
        return result;
    }

    /** Uses the player's selected module at the selected point. */
    public InteractionResult onUse(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        Module module = getModule(getSelectedModule(player));
        if (module == null) return InteractionResult.PASS;
        Vec3 at = selectedAt.get(player.getUUID());
        Vec3 local = at == null ? new Vec3(module.getSize().x / 32.0, 0, module.getSize().y / 32.0)
                : at.subtract(module.getPos().x / 16.0, 0, module.getPos().y / 16.0);
        InteractionResult result = module.onUse(new ModuleHitResult(local), level, player);
        if (!level.isClientSide) blockChanged();
        return result;
    }

    public boolean canPlaceModuleOnSurface(Vec3 local, Direction face) {
        Vector2i area = getContentArea();
        return Math.abs(local.y) < 1e-3 && local.x >= 0 && local.z >= 0 && local.x * 16 <= area.x && local.z * 16 <= area.y;
    }

    public Vector2i getPosForModule(Vec3 local) {
        return new Vector2i((int) Math.floor(local.x * 16), (int) Math.floor(local.z * 16));
    }

    /** The module's footprint at its position, in panel pixels. */
    private static PolyVoxel footprint(Module module) {
        FlatAABB bounds = module.getShape().getBounds();
        PolyVoxel footprint = new PolyVoxel();
        for (FlatAABB box : module.getShape().getBoxes())
            footprint.add(box.move(module.getPos().x - bounds.minX, module.getPos().y - bounds.minY));
        return footprint;
    }

    /**
     * A new module for the item, centred on the surface point that the hit lies on, or null when
     * the hit is off the surface or the module would not fit there.
     */
    public Module modulePreview(ItemStack stack, BlockHitResult hit) {
        ModuleType<?> type = ModuleType.getTypeFromItem(stack.getItem());
        if (type == null) return null;
        PoseStack pose = new PoseStack();
        transformPanelClipping(pose);
        Matrix4f inverse = new Matrix4f(pose.last().pose()).invert();
        Vec3 hitAt = hit.getLocation().subtract(Vec3.atLowerCornerOf(worldPosition));
        Vec3 local = new Vec3(inverse.transformPosition(new Vector3f((float) hitAt.x, (float) hitAt.y, (float) hitAt.z)));
        if (!canPlaceModuleOnSurface(local, hit.getDirection())) return null;
        Module module = type.create(0, 0);
        Vector2i at = getPosForModule(local), size = module.getSize(), area = getContentArea();
        if (size.x > area.x || size.y > area.y) return null;
        module.setPos(Math.clamp(at.x - size.x / 2, 0, area.x - size.x), Math.clamp(at.y - size.y / 2, 0, area.y - size.y));
        PolyVoxel footprint = footprint(module);
        for (Module other : modules.values()) if (footprint.collides(footprint(other))) return null;
        return module;
    }

    private void place(ItemStack stack, Player player, BlockHitResult hit) {
        Module module = modulePreview(stack, hit);
        if (module == null) return;
        ModulesNetwork network = getOrCreate();
        addModule(network.validateName(null, Module.ModuleInfo.fromModule(module, level.registryAccess())), module);
        if (!player.isCreative()) stack.shrink(1);
        reconstructItems();
        networkUpdate(network);
    }

    @Override
    public void tick(Level level, BlockPos pos, BlockState state) {
        super.tick(level, pos, state);
        if (!init) {
            init();
            init = true;
        }
        for (Module module : new ArrayList<>(modules.values())) module.tick(level, pos, state);
    }

    /** Saves "modules": a list of compounds with "type", "name" and the module's own data. */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ListTag list = new ListTag();
        modules.forEach((name, module) -> {
            ResourceLocation type = ModuleType.getKey(module.type);
            if (type == null) return;
            CompoundTag entry = new CompoundTag();
            entry.putString("type", type.toString());
            entry.putString("name", name);
            module.saveData(entry, registries);
            list.add(entry);
        });
        tag.put("modules", list);
        if (skin != null) tag.putString("skin", skin.toString());
        tag.putInt("skin_color", skinColor);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        clearModules();
        for (Tag value : tag.getList("modules", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) value;
            ResourceLocation id = ResourceLocation.tryParse(entry.getString("type"));
            ModuleType<?> type = id == null ? null : ModulesRegistry.MODULE_REGISTRY.get(id);
            if (type == null) continue;
            Module module = type.create(0, 0);
            module.loadData(entry, registries);
            addModule(entry.getString("name"), module);
        }
        skin = tag.contains("skin") ? ResourceLocation.tryParse(tag.getString("skin")) : null;
        skinColor = tag.contains("skin_color") ? tag.getInt("skin_color") : 0xFFFFFFFF;
        reconstructItems();
    }
}
