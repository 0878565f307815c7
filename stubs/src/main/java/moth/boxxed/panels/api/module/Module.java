// Stand-in for Dash Panels' Module: one control placed on a panel, with its footprint, state and use hooks.
package moth.boxxed.panels.api.module;

import com.mojang.blaze3d.vertex.PoseStack;

import moth.boxxed.panels.api.module.config.ModuleConfig;
import moth.boxxed.panels.api.module.config.ModuleConfigValue;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector2i;

import oshi.util.tuples.Pair;

public abstract class Module {
    public final ModuleType<?> type;
    public AbstractPanelBlockEntity parentBlockEntity;
    private int x, y;
    private String name = "";
    private final ModuleConfig config = new ModuleConfig();

    public Module(ModuleType<?> type, int x, int y) {
        this.type = type;
        this.x = x;
        this.y = y;
    }

    /** Position on the panel surface, in pixels. */
    public Vector2i getPos() { return new Vector2i(x, y); }
    public void setPos(int x, int y) { this.x = x; this.y = y; }
    public void setPos(Vector2i pos) { setPos(pos.x, pos.y); }

    /** Footprint on the panel surface, in pixels. */
    public abstract PolyVoxel getShape();

    /** 3D shape in module-local block units (surface at y = 0). */
    public abstract VoxelShape getVoxelShape();

    public Vector2i getSize() {
        var bounds = getShape().getBounds();
        return new Vector2i((int) Math.ceil(bounds.sizeX()), (int) Math.ceil(bounds.sizeY()));
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public ModuleConfig getConfig() { return config; }

    /** Adds a setting to this module's config. */
    protected <V extends ModuleConfigValue<?, ?>> V config(V value) {
        config.getValues().add(value);
        return value;
    }

    public BlockPos getParentPos() { return parentBlockEntity == null ? BlockPos.ZERO : parentBlockEntity.getBlockPos(); }

    public void setParentBE(AbstractPanelBlockEntity panel) { parentBlockEntity = panel; }

    /** Writes the full state: position, config and what subclasses add. */
    public boolean saveData(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putIntArray("module_pos", new int[] {x, y});
        config.save(tag);
        return true;
    }

    public boolean loadData(CompoundTag tag, HolderLookup.Provider registries) {
        int[] pos = tag.getIntArray("module_pos");
        if (pos.length == 2) setPos(pos[0], pos[1]);
        config.load(tag);
        return true;
    }

    public void tick(Level level, BlockPos pos, BlockState state) {}

    public void render(AbstractPanelBlockEntity panel, PoseStack pose, float partialTick, MultiBufferSource buffers, int light, int overlay) {}

    /** A use at a module-local point; modules that ignore the point get onUse(Level, Player). */
    public InteractionResult onUse(ModuleHitResult hit, Level level, Player player) { return onUse(level, player); }

    public InteractionResult onUse(Level level, Player player) { return InteractionResult.PASS; }

    public ItemInteractionResult onItemUse(ItemStack stack, Level level, Player player) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /** Called before the module is taken off its panel by a player. */
    public void onRemove(Player player) {}

    /**
     * Clips a look ray (world start and direction) against the module's shape as posed on its
     * panel; returns the squared distance and the hit in panel pixels/16 (module position added), or null.
     */
    public static Pair<Double, Vec3> clipModule(AbstractPanelBlockEntity panel, Module module, Vec3 blockPos, Vec3 from, Vec3 dir, float partialTick) {
        PoseStack pose = new PoseStack();
        panel.transformPanelClipping(pose);
        panel.getIndividualModuleTransform().accept(module, pose);
        Matrix4f matrix = pose.last().pose();
        Matrix4f inverse = new Matrix4f(matrix).invert();
        Vec3 start = from.subtract(blockPos);
        BlockHitResult hit = module.getVoxelShape().clip(new Vec3(inverse.transformPosition(start.toVector3f())),
                new Vec3(inverse.transformPosition(start.add(dir.scale(8)).toVector3f())), BlockPos.ZERO);
        if (hit == null) return null;
        Vec3 local = hit.getLocation();
        return new Pair<>(new Vec3(matrix.transformPosition(local.toVector3f())).distanceToSqr(start),
                local.add(module.getPos().x / 16.0, 0, module.getPos().y / 16.0));
    }

    /** What a new module is named after. */
    public record ModuleInfo(ResourceLocation type) {
        public static ModuleInfo fromModule(Module module, RegistryAccess registries) { return new ModuleInfo(ModuleType.getKey(module.type)); }
    }
}
