// Stand-in for Dash Panels Extra's driven modules and their registration: each keeps the saved fields that this mod's adapters read and takes the "dashpanelsextra_values" array they send.
package com.cappe.dashpanelsextra.module;

import moth.boxxed.panels.api.module.IExternalUpdatable;
import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.module.config.ModuleConfigValue;
import moth.boxxed.panels.api.module.io.IInput;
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

public final class ExtraModules {
    public static final String MOD_ID = "dashpanelsextra";
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    private static final DeferredRegister<ModuleType<?>> MODULES = DeferredRegister.create(ModulesRegistry.MODULE_REGISTRY, MOD_ID);

    static {
        type("steering_wheel", SteeringWheelModule::new);
        type("yoke", YokeModule::new);
        type("trackball", TrackballModule::new);
        type("flap_control_lever", FlapControlLeverModule::new);
        type("flip_switch", FlipSwitchModule::new);
        type("throttle_quadrant", ThrottleQuadrantModule::new);
        type("handle_switch", HandleSwitchModule::new);
        type("selector_switch", SelectorSwitchModule::new);
        type("selector_rod", SelectorRodModule::new);
        type("scroll_wheel", ScrollWheelModule::new);
        type("momentary_caution_switch", MomentaryCautionSwitchModule::new);
    }

    private ExtraModules() {}

    /** What the game does when it constructs Dash Panels Extra: its module items and types go on the mod bus. */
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

/** Saves and loads the fields in saved, which take sets from the values array of an update. */
abstract class ExtraModule extends Module implements IExternalUpdatable {
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 4, 2, 4);
    final CompoundTag saved = new CompoundTag();

    ExtraModule(ModuleType<?> type, int x, int y) { super(type, x, y); }

    abstract void take(int[] values);

    @Override public PolyVoxel getShape() { return new PolyVoxel(0, 0, 4, 4); }
    @Override public VoxelShape getVoxelShape() { return SHAPE; }

    @Override
    public void update(ServerPlayer player, CompoundTag data, HolderLookup.Provider registries) {
        int[] values = data.getIntArray("dashpanelsextra_values");
        if (values.length > 0) take(values);
    }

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

class SteeringWheelModule extends ExtraModule {
    SteeringWheelModule(ModuleType<?> type, int x, int y) { super(type, x, y); saved.putDouble("wheel_x", 0); }
    // [turn, button]: the turn is signed, 10001 plus ten-thousandths of full lock.
    @Override void take(int[] v) { saved.putDouble("wheel_x", Math.signum(v[0]) * (Math.abs(v[0]) - 10001) / 10000d); }
}

class YokeModule extends ExtraModule {
    YokeModule(ModuleType<?> type, int x, int y) { super(type, x, y); take(new int[2]); }
    // [x, y, button], in hundredths.
    @Override void take(int[] v) { saved.putDouble("stick_x", v[0] / 100d); saved.putDouble("stick_y", v[1] / 100d); }
}

class TrackballModule extends ExtraModule {
    TrackballModule(ModuleType<?> type, int x, int y) { super(type, x, y); take(new int[2]); }
    // [x, y], in hundredths.
    @Override void take(int[] v) { saved.putDouble("x", v[0] / 100d); saved.putDouble("y", v[1] / 100d); }
}

/** [signal], within the output range. */
abstract class SignalModule extends ExtraModule {
    final ModuleConfigValue<IntegerRange, IntArrayTag> output = config(ModuleConfigValue.range("output", 0, 15));
    SignalModule(ModuleType<?> type, int x, int y) { super(type, x, y); take(new int[1]); }
    @Override void take(int[] v) { saved.putInt("signal", Math.clamp(v[0], output.get().getMinimum(), output.get().getMaximum())); }
}

class FlapControlLeverModule extends SignalModule implements IInput {
    FlapControlLeverModule(ModuleType<?> type, int x, int y) { super(type, x, y); }
    @Override public int getAnalog() { return saved.getInt("signal"); }
}

class FlipSwitchModule extends SignalModule {
    FlipSwitchModule(ModuleType<?> type, int x, int y) { super(type, x, y); }
}

class ThrottleQuadrantModule extends SignalModule {
    ThrottleQuadrantModule(ModuleType<?> type, int x, int y) { super(type, x, y); }
}

class HandleSwitchModule extends ExtraModule {
    HandleSwitchModule(ModuleType<?> type, int x, int y) { super(type, x, y); take(new int[1]); }
    // [15] turns it on, [0] off.
    @Override void take(int[] v) { saved.putBoolean("active", v[0] > 0); }
}

/** [position]. */
abstract class PositionModule extends ExtraModule {
    PositionModule(ModuleType<?> type, int x, int y) { super(type, x, y); take(new int[1]); }
    @Override void take(int[] v) { saved.putInt("position", v[0]); }
}

class SelectorSwitchModule extends PositionModule {
    SelectorSwitchModule(ModuleType<?> type, int x, int y) { super(type, x, y); }
}

class SelectorRodModule extends PositionModule {
    SelectorRodModule(ModuleType<?> type, int x, int y) { super(type, x, y); }
}

class ScrollWheelModule extends PositionModule {
    ScrollWheelModule(ModuleType<?> type, int x, int y) { super(type, x, y); }
}

/** [1] while held, [0] on release; nothing of it is saved. */
class MomentaryCautionSwitchModule extends ExtraModule {
    boolean pressed;
    MomentaryCautionSwitchModule(ModuleType<?> type, int x, int y) { super(type, x, y); }
    @Override void take(int[] v) { pressed = v[0] != 0; }
}
