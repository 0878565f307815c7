// Stand-in for Dash Panels Expanded's driven modules and their registration (in the package that this mod's Config lookup names): each keeps the saved fields that the adapters read and takes the named tags they send.
package net.identidade.dashpanels_expanded;

import moth.boxxed.panels.api.module.IExternalUpdatable;
import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.module.config.ModuleConfigValue;
import moth.boxxed.panels.api.registry.ModulesRegistry;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.apache.commons.lang3.IntegerRange;

public final class ExpandedModules {
    public static final String MOD_ID = "dashpanels_expanded";
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    private static final DeferredRegister<ModuleType<?>> MODULES = DeferredRegister.create(ModulesRegistry.MODULE_REGISTRY, MOD_ID);

    static {
        type("single_lever", SingleLeverModule::new);
        type("brake_lever", BrakeLeverModule::new);
        type("slider_switch", SliderSwitchModule::new);
        type("valve_switch", ValveSwitchModule::new);
        type("control_valve", ControlValveModule::new);
        type("copper_valve", CopperValveModule::new);
        type("dimmer_knob", DimmerKnobModule::new);
        type("dial", DialModule::new);
        type("gearshift_lever", GearshiftLeverModule::new);
        type("small_switch", SmallSwitchModule::new);
        type("push_button", PushButtonModule::new);
        type("spring_button", SpringButtonModule::new);
    }

    private ExpandedModules() {}

    /** What the game does when it constructs Dash Panels Expanded: its module items and types go on the mod bus. */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        MODULES.register(bus);
    }

    interface Maker { Module make(ModuleType<?> type, int x, int y); }

    /** A module item and, under the same name, the module type it places. */
    private static void type(String name, Maker maker) {
        DeferredItem<Item> item = ITEMS.register(name, () -> new Item(new Item.Properties()));
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(MOD_ID, name);
        MODULES.register(name, () -> new ModuleType<>((x, y) -> maker.make(ModulesRegistry.MODULE_REGISTRY.get(id), x, y), item.get()));
    }
}

/** Saves and loads the fields in saved, which take sets from the tags of an update. */
abstract class ExpandedModule extends Module implements IExternalUpdatable {
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 4, 2, 4);
    final CompoundTag saved = new CompoundTag();

    ExpandedModule(ModuleType<?> type, int x, int y) { super(type, x, y); }

    abstract void take(CompoundTag data);

    @Override public PolyVoxel getShape() { return new PolyVoxel(0, 0, 4, 4); }
    @Override public VoxelShape getVoxelShape() { return SHAPE; }

    @Override
    public void update(ServerPlayer player, CompoundTag data, HolderLookup.Provider registries) { take(data); }

    @Override
    public boolean saveData(CompoundTag tag, HolderLookup.Provider registries) {
        tag.merge(saved);
        return super.saveData(tag, registries);
    }

    @Override
    public boolean loadData(CompoundTag tag, HolderLookup.Provider registries) {
        for (String field : saved.getAllKeys()) if (tag.contains(field)) saved.put(field, tag.get(field).copy());
        return super.loadData(tag, registries);
    }
}

/** Takes "signal" within the output range. */
abstract class LeverModule extends ExpandedModule {
    final ModuleConfigValue<IntegerRange, IntArrayTag> output = config(ModuleConfigValue.range("output", 0, 15));
    LeverModule(ModuleType<?> type, int x, int y) { super(type, x, y); saved.putInt("signal", 0); }
    @Override void take(CompoundTag data) {
        if (data.contains("signal")) saved.putInt("signal", Math.clamp(data.getInt("signal"), output.get().getMinimum(), output.get().getMaximum()));
    }
}

class SingleLeverModule extends LeverModule {
    SingleLeverModule(ModuleType<?> type, int x, int y) { super(type, x, y); }
}

class BrakeLeverModule extends LeverModule {
    BrakeLeverModule(ModuleType<?> type, int x, int y) { super(type, x, y); }
}

class SliderSwitchModule extends LeverModule {
    SliderSwitchModule(ModuleType<?> type, int x, int y) { super(type, x, y); }
}

class ValveSwitchModule extends LeverModule {
    ValveSwitchModule(ModuleType<?> type, int x, int y) { super(type, x, y); }
}

/** Takes "angle" within the angle range, saved as "num". */
abstract class ValveModule extends ExpandedModule {
    final ModuleConfigValue<IntegerRange, IntArrayTag> angle = config(ModuleConfigValue.range("angle", 0, 360));
    ValveModule(ModuleType<?> type, int x, int y) { super(type, x, y); saved.putInt("num", 0); }
    @Override void take(CompoundTag data) {
        if (data.contains("angle")) saved.putInt("num", Math.clamp(data.getInt("angle"), angle.get().getMinimum(), angle.get().getMaximum()));
    }
}

class ControlValveModule extends ValveModule {
    ControlValveModule(ModuleType<?> type, int x, int y) { super(type, x, y); }
}

class CopperValveModule extends ValveModule {
    CopperValveModule(ModuleType<?> type, int x, int y) { super(type, x, y); }
}

/** Takes "angle". */
abstract class AngleModule extends ExpandedModule {
    AngleModule(ModuleType<?> type, int x, int y) { super(type, x, y); saved.putInt("angle", 0); }
    @Override void take(CompoundTag data) { if (data.contains("angle")) saved.putInt("angle", data.getInt("angle")); }
}

class DimmerKnobModule extends AngleModule {
    DimmerKnobModule(ModuleType<?> type, int x, int y) { super(type, x, y); }
}

class DialModule extends AngleModule {
    DialModule(ModuleType<?> type, int x, int y) { super(type, x, y); }
}

/** Takes the handle's "x" and "y". */
class GearshiftLeverModule extends ExpandedModule {
    GearshiftLeverModule(ModuleType<?> type, int x, int y) { super(type, x, y); saved.putFloat("handleX", 0); saved.putFloat("handleY", 0); }
    @Override void take(CompoundTag data) {
        if (data.contains("x")) saved.putFloat("handleX", data.getFloat("x"));
        if (data.contains("y")) saved.putFloat("handleY", data.getFloat("y"));
    }
}

/** Takes "y" as -100, 0 or 100, saved as -1, 0 or 1. */
class SmallSwitchModule extends ExpandedModule {
    SmallSwitchModule(ModuleType<?> type, int x, int y) { super(type, x, y); saved.putFloat("stick_y", 0); }
    @Override void take(CompoundTag data) { if (data.contains("y")) saved.putFloat("stick_y", data.getFloat("y") / 100); }
}

/** Takes "pressed"; nothing of it is saved. */
class PushButtonModule extends ExpandedModule {
    boolean pressed;
    PushButtonModule(ModuleType<?> type, int x, int y) { super(type, x, y); }
    @Override void take(CompoundTag data) { if (data.contains("pressed")) pressed = data.getBoolean("pressed"); }
}

class SpringButtonModule extends PushButtonModule {
    SpringButtonModule(ModuleType<?> type, int x, int y) { super(type, x, y); }
}
