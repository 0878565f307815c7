// Stand-in for Dash Panels' module type registrations: the stock module types, named like their items.
package moth.boxxed.panels.index;

import java.util.function.Supplier;

import moth.boxxed.panels.Dashpanels;
import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.registry.ModulesRegistry;
import moth.boxxed.panels.content.modules.IndicatorBulbModule;
import moth.boxxed.panels.content.modules.LabelModule;
import moth.boxxed.panels.content.modules.PushButtonModule;
import moth.boxxed.panels.content.modules.SevenSegmentModule;
import moth.boxxed.panels.content.modules.SwitchModule;
import moth.boxxed.panels.content.modules.control_lever.ControlLeverModule;
import moth.boxxed.panels.content.modules.joystick.JoystickModule;
import moth.boxxed.panels.content.modules.knob.KnobModule;
import moth.boxxed.panels.content.modules.momentary_switch.MomentarySwitchModule;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class PanelModules {
    public static final DeferredRegister<ModuleType<?>> MODULES = DeferredRegister.create(ModulesRegistry.MODULE_REGISTRY, Dashpanels.MOD_ID);

    public static final DeferredHolder<ModuleType<?>, ModuleType<JoystickModule>> JOYSTICK = type("joystick", JoystickModule::new, PanelItems.JOYSTICK);
    public static final DeferredHolder<ModuleType<?>, ModuleType<KnobModule>> KNOB = type("knob", KnobModule::new, PanelItems.KNOB);
    public static final DeferredHolder<ModuleType<?>, ModuleType<ControlLeverModule>> CONTROL_LEVER = type("control_lever", ControlLeverModule::new, PanelItems.CONTROL_LEVER);
    public static final DeferredHolder<ModuleType<?>, ModuleType<MomentarySwitchModule>> MOMENTARY_SWITCH = type("momentary_switch", MomentarySwitchModule::new, PanelItems.MOMENTARY_SWITCH);
    public static final DeferredHolder<ModuleType<?>, ModuleType<PushButtonModule>> PUSH_BUTTON = type("push_button", PushButtonModule::new, PanelItems.PUSH_BUTTON);
    public static final DeferredHolder<ModuleType<?>, ModuleType<SwitchModule>> SWITCH = type("switch", SwitchModule::new, PanelItems.SWITCH);
    public static final DeferredHolder<ModuleType<?>, ModuleType<IndicatorBulbModule>> INDICATOR_BULB = type("indicator_bulb", IndicatorBulbModule::new, PanelItems.INDICATOR_BULB);
    public static final DeferredHolder<ModuleType<?>, ModuleType<SevenSegmentModule>> SEVEN_SEGMENT = type("seven_segment", SevenSegmentModule::new, PanelItems.SEVEN_SEGMENT);
    public static final DeferredHolder<ModuleType<?>, ModuleType<LabelModule>> LABEL = type("label", LabelModule::new, PanelItems.LABEL);

    private PanelModules() {}

    private static <T extends Module> DeferredHolder<ModuleType<?>, ModuleType<T>> type(String name, ModuleType.Factory<T> factory, Supplier<? extends Item> item) {
        return MODULES.register(name, () -> new ModuleType<>(factory, item.get()));
    }
}
