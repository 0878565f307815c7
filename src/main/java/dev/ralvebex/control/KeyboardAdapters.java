/*
 * Maps panel modules to keyboard and mouse controls on the server. actions lists the key actions a
 * module offers. apply turns the action ids held this tick into module updates. The mouse methods
 * drive knobs, control levers and joysticks from yaw and pitch deltas. Each entry point first asks
 * adapter, which prefers an adapter registered for the module's type, otherwise asks
 * AddonAdapters, and hands the whole call to it when one is found. Otherwise built-in cases build
 * an update tag for IExternalUpdatable modules or simulate a click through onUse. Mouse control
 * runs beginMouse, then moveMouse repeatedly with the same state tag, then endMouse.
 */
package dev.ralvebex.control;

import dev.ralvebex.module.DecorationModule;
import dev.ralvebex.module.MachineModule;
import dev.ralvebex.module.UltraModules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import moth.boxxed.panels.api.module.IExternalUpdatable;
import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleHitResult;
import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.module.config.ModuleConfigValue;
import moth.boxxed.panels.api.module.io.IInput;
import moth.boxxed.panels.content.modules.IndicatorBulbModule;
import moth.boxxed.panels.content.modules.LabelModule;
import moth.boxxed.panels.content.modules.PushButtonModule;
import moth.boxxed.panels.content.modules.SevenSegmentModule;
import moth.boxxed.panels.content.modules.SwitchModule;
import moth.boxxed.panels.content.modules.control_lever.ControlLeverModule;
import moth.boxxed.panels.content.modules.joystick.JoystickModule;
import moth.boxxed.panels.content.modules.knob.KnobModule;
import moth.boxxed.panels.content.modules.momentary_switch.MomentarySwitchModule;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class KeyboardAdapters {
	public record Action(String id, String label) {}
	/**
	 * apply receives the ids held now and those held on the previous call, so implementations
	 * detect presses and releases by comparing the two sets.
	 */
	public interface Adapter { List<Action> actions(Module module); void apply(Module module, ServerPlayer player, Set<String> down, Set<String> prev, long tick); }
	/**
	 * Whatever beginMouse returns is passed back to every moveMouse and to endMouse, so the
	 * adapter owns that state; feedback defaults to an empty tag.
	 */
	public interface MouseAdapter extends Adapter { CompoundTag beginMouse(Module module); void moveMouse(Module module, ServerPlayer player, CompoundTag state, double yaw, double pitch, boolean trigger); void endMouse(Module module, ServerPlayer player, CompoundTag state); default CompoundTag feedback(Module module) { return new CompoundTag(); } }

	/**
	 * Keyed by module type id; a later register call for the same id replaces the earlier adapter.
	 */
	private static final Map<net.minecraft.resources.ResourceLocation, Adapter> CUSTOM = new HashMap<>();

	public static void register(net.minecraft.resources.ResourceLocation moduleType, Adapter adapter) {
		CUSTOM.put(Objects.requireNonNull(moduleType), Objects.requireNonNull(adapter));
	}

	private KeyboardAdapters() {}

	/**
	 * A registered adapter wins over AddonAdapters; null sends the module to the built-in
	 * handling.
	 */
	private static Adapter adapter(Module module) {
		Adapter own = CUSTOM.get(ModuleType.getKey(module.type));
		return own != null ? own : AddonAdapters.find(module);
	}

/**
 * Order of checks matters: decoration modules get nothing, and lever machine modules get a single
 * activate. A found adapter's list is copied, and for a mouse adapter grab is put first if absent,
 * so mouse capture is always offered. Built-in types follow; remaining plain inputs get activate,
 * display-only modules nothing, anything else a fallback_use key.
 */
public static List<Action> actions(Module module) {
if (module instanceof DecorationModule) return List.of();
if (module instanceof MachineModule m && m.kind == UltraModules.Kind.LEVER) return List.of(new Action("activate", "Переключить"));
		Adapter custom = adapter(module);
		if (custom != null) {
			ArrayList<Action> list = new ArrayList<>(custom.actions(module));
			if (custom instanceof MouseAdapter && list.stream().noneMatch(a -> a.id().equals("grab"))) list.addFirst(new Action("grab", "Мышь"));
			return list;
		}
		if (module instanceof JoystickModule) return List.of(new Action("grab", "Мышь"), new Action("left", "Влево"), new Action("right", "Вправо"), new Action("up", "Вперёд"), new Action("down", "Назад"), new Action("trigger", "Кнопка"));
		if (module instanceof KnobModule) return List.of(new Action("grab", "Мышь"), new Action("negative", "Влево"), new Action("positive", "Вправо"));
		if (module instanceof ControlLeverModule) return List.of(new Action("grab", "Мышь"), new Action("negative", "Уменьшить"), new Action("positive", "Увеличить"));
		if (module instanceof MomentarySwitchModule) return List.of(new Action("hold", "Кнопка"));
		if (module instanceof PushButtonModule) {
			int count = configInt(module, "buttons", 1);
			ArrayList<Action> actions = new ArrayList<>();
			// The count is clamped to 1..8, so buttons=3 gives button_0 to button_2 and a
			// configured 0 still yields button_0.
			for (int i = 0; i < Math.clamp(count, 1, 8); i++) actions.add(new Action("button_" + i, "Кнопка " + (i + 1)));
			return actions;
		}
if (module instanceof IInput && !(module instanceof IExternalUpdatable)) return List.of(new Action("activate", "Переключить"));
		return AddonAdapters.readOnly(module) || module instanceof IndicatorBulbModule || module instanceof SevenSegmentModule || module instanceof LabelModule ? List.of() : List.of(new Action("fallback_use", "Клавиша"));
	}

	/**
	 * True does not imply a non-empty action list; decoration modules, for example, are supported
	 * but get no actions.
	 */
	public static boolean supported(Module module) { return module instanceof DecorationModule || module instanceof MachineModule || AddonAdapters.readOnly(module) || adapter(module) != null || module instanceof JoystickModule || module instanceof KnobModule || module instanceof ControlLeverModule || module instanceof MomentarySwitchModule || module instanceof PushButtonModule || module instanceof IInput && !(module instanceof IExternalUpdatable) || module instanceof SwitchModule || module instanceof IndicatorBulbModule || module instanceof SevenSegmentModule || module instanceof LabelModule; }

	/**
	 * Gives the action id to pin, or an empty string for none. Addon classes are matched by simple
	 * class name only, so a class with another name will not match.
	 */
	public static String pinAction(Module m) {
		if (m instanceof MachineModule own) return own.kind.pedal() ? "grab" : own.kind == UltraModules.Kind.LEVER ? "activate" : "";
		if (m instanceof ControlLeverModule) return "grab";
		if (m instanceof MomentarySwitchModule) return "hold";
		if (m instanceof IInput && !(m instanceof IExternalUpdatable)) return "activate";
		String n = m.getClass().getSimpleName();
		if (Set.of("FlapControlLeverModule", "FlipSwitchModule", "ThrottleQuadrantModule", "HandleSwitchModule", "SingleLeverModule", "BrakeLeverModule", "SliderSwitchModule", "ValveSwitchModule", "SmallSwitchModule").contains(n)) return "grab";
		return "";
	}

	/**
	 * Uses the first config value with this id that holds a Number, truncated by intValue; a null
	 * config, an absent id or a non-numeric value gives the fallback.
	 */
	private static int configInt(Module module, String id, int fallback) {
		if (module.getConfig() != null) for (ModuleConfigValue<?, ?> value : module.getConfig().getValues()) if (value.getId().equals(id) && value.get() instanceof Number number) return number.intValue();
		return fallback;
	}

	public static boolean supportsMouse(Module m) { return adapter(m) instanceof MouseAdapter || m instanceof KnobModule || m instanceof ControlLeverModule || m instanceof JoystickModule; }
	/**
	 * Seeds the state with the current position as a fraction: knob angle/360, lever signal/15;
	 * joystick state starts empty, so x and y read as 0.
	 */
	public static CompoundTag beginMouse(Module module) { Adapter custom = adapter(module); if (custom instanceof MouseAdapter a) return a.beginMouse(module); CompoundTag t=new CompoundTag(); if(module instanceof KnobModule k) t.putDouble("value", k.getAngle()/360.0); if(module instanceof ControlLeverModule c) t.putDouble("value", c.getSignal()/15.0); return t; }
	/**
	 * Deltas accumulate in the state tag rather than the module, so rounding to whole angles or
	 * signals does not swallow small movements. Knob: value 0.25 with yaw 18 gives 0.3, angle 108.
	 * Lever: looking up (negative pitch) raises it; value 0.5 with pitch -9 gives 0.55, signal
	 * round(8.25)=8. Joystick axes move a full unit per 180 degrees, clamped to -1..1.
	 */
	public static void moveMouse(Module module, ServerPlayer player, CompoundTag state, double yaw, double pitch, boolean trigger) {
		Adapter custom = adapter(module); if (custom instanceof MouseAdapter a) { a.moveMouse(module, player, state, yaw, pitch, trigger); return; }
		CompoundTag update = new CompoundTag(); boolean changed = false;
		if (module instanceof KnobModule k) { double next = Math.clamp(state.getDouble("value") + yaw / 360.0, k.angleRange.get().getMinimum()/360.0, k.angleRange.get().getMaximum()/360.0); state.putDouble("value", next); int angle = (int) Math.round(next*360.0); update.putInt("angle", angle); changed = angle != k.getAngle(); }
		else if (module instanceof ControlLeverModule c) { double next = Math.clamp(state.getDouble("value") - pitch / 180.0, c.outputRange.get().getMinimum()/15.0, c.outputRange.get().getMaximum()/15.0); state.putDouble("value", next); int signal = (int) Math.round(next*15.0); update.putInt("signal", signal); changed = signal != c.getSignal(); }
		else if (module instanceof JoystickModule j) { float x = (float) Math.clamp(state.getDouble("x") + yaw / 180.0, -1.0, 1.0), y = (float) Math.clamp(state.getDouble("y") - pitch / 180.0, -1.0, 1.0); state.putDouble("x", x); state.putDouble("y", y); update.putFloat("stick_x", x); update.putFloat("stick_y", y); update.putBoolean("triggered", trigger); changed = x != j.stickX || y != j.stickY || trigger != j.triggered; }
		// An update is sent only when the rounded result differs from the module's current value;
		// setChanged and blockChanged then save and resync the panel.
		if (changed && module instanceof IExternalUpdatable updatable) { updatable.update(player, update, player.registryAccess()); module.parentBlockEntity.setChanged(); module.parentBlockEntity.blockChanged(); }
	}
	/**
	 * Builds the feedback tag: current position, its range, and a kind naming the axis layout.
	 */
	public static CompoundTag gauge(double x, double y, double min, double max, String kind) { CompoundTag t=new CompoundTag(); t.putDouble("x", x); t.putDouble("y", y); t.putDouble("min", min); t.putDouble("max", max); t.putString("kind", kind); return t; }
	/**
	 * Reports raw units rather than fractions: knob degrees, lever signal, joystick position in
	 * -1..1.
	 */
	public static CompoundTag feedback(Module module) { Adapter custom = adapter(module); if (custom instanceof MouseAdapter a) return a.feedback(module); if(module instanceof KnobModule k) return gauge(k.getAngle(), 0, k.angleRange.get().getMinimum(), k.angleRange.get().getMaximum(), "horizontal"); if(module instanceof ControlLeverModule c) return gauge(c.getSignal(), 0, c.outputRange.get().getMinimum(), c.outputRange.get().getMaximum(), "vertical"); if(module instanceof JoystickModule j) return gauge(j.stickX, j.stickY, -1, 1, "xy"); return new CompoundTag(); }
	/**
	 * Only the joystick recentres on release, by zeroing the state and pushing an untriggered
	 * move; knobs and levers stay where they were left.
	 */
	public static void endMouse(Module module, ServerPlayer player, CompoundTag state) { Adapter custom = adapter(module); if (custom instanceof MouseAdapter a) { a.endMouse(module, player, state); return; } if (module instanceof JoystickModule) { state.putDouble("x", 0); state.putDouble("y", 0); moveMouse(module, player, state, 0, 0, false); } }
	public static void apply(Module module, ServerPlayer player, Set<String> down, Set<String> prev, long tick) {
		apply(module, player, down, prev, tick, false);
	}

	/**
	 * force resends joystick, momentary switch and lever state even when the held set equals prev.
	 */
	static void apply(Module module, ServerPlayer player, Set<String> down, Set<String> prev, long tick, boolean force) {
		Adapter custom = adapter(module);
		if (custom != null) { custom.apply(module, player, down, prev, tick); return; }
		CompoundTag tag = new CompoundTag(); boolean update=false;
		// Joystick keys give +1 or -1 per axis, and opposite keys cancel. The lever updates only
		// while a key is held or was just released, so a position set by mouse is not overwritten
		// when idle. The knob steps 5 degrees on even ticks or when keys change; angle 40 with
		// positive held gives 45, stopping at range edges. Other modules get a click for each
		// action newly pressed.
		if(module instanceof JoystickModule){tag.putFloat("stick_x",(down.contains("right")?1:0)-(down.contains("left")?1:0));tag.putFloat("stick_y",(down.contains("down")?1:0)-(down.contains("up")?1:0));tag.putBoolean("triggered",down.contains("trigger"));update=force||!down.equals(prev);}
		else if(module instanceof MomentarySwitchModule){tag.putBoolean("pressed",down.contains("hold"));update=force||!down.equals(prev);}
		// The lever springs back to the in-range value closest to zero when neither or both keys are held
		else if(module instanceof ControlLeverModule c){int min=c.outputRange.get().getMinimum(),max=c.outputRange.get().getMaximum(),center=Math.clamp(0,min,max);int signal=down.contains("negative")==down.contains("positive")?center:down.contains("negative")?min:max;boolean controlled=down.contains("negative")||down.contains("positive")||prev.contains("negative")||prev.contains("positive");tag.putInt("signal",signal);update=controlled&&(force||!down.equals(prev));}
		else if(module instanceof KnobModule k){int direction=(down.contains("positive")?1:0)-(down.contains("negative")?1:0);int angle=Math.clamp(k.getAngle()+direction*5,k.angleRange.get().getMinimum(),k.angleRange.get().getMaximum());tag.putInt("angle",angle);update=direction!=0&&(tick%2==0||!down.equals(prev))&&angle!=k.getAngle();}
		else for (Action action : actions(module)) if (down.contains(action.id()) && !prev.contains(action.id())) { double x = module.getSize().x / 32.0; if(action.id().startsWith("button_")){int button=Integer.parseInt(action.id().substring(7));int buttons=configInt(module,"buttons",1);x=module.getSize().x/16.0*(button+.5)/buttons;}
		// The hit point sits at the centre of the width, size.x/32, or for button_N at the centre
		// of its equal slice. For example, size.x 32 with 4 buttons gives button_1 the value
		// 2*1.5/4=0.75.
		module.onUse(new ModuleHitResult(new Vec3(x, 0, module.getSize().y / 32.0)), module.parentBlockEntity.getLevel(), player);module.parentBlockEntity.setChanged();module.parentBlockEntity.blockChanged();}
		// Placed after all branches, so each IExternalUpdatable case shares one update and resync.
		if(update&&module instanceof IExternalUpdatable u){u.update(player,tag,player.registryAccess());module.parentBlockEntity.setChanged();module.parentBlockEntity.blockChanged();}
	}
}
