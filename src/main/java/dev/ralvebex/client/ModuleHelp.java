package dev.ralvebex.client;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Maps module path names in the dashpanels_ultra namespace to a help family and a paragraph count,
 * and builds translated help lines from keys of the form help.dashpanels_ultra.id.index. Several
 * ids share a family, for example all three pedals.
 */
public final class ModuleHelp {
  /**
   * paragraphs is the number of help lines listed for the id; family is the group it belongs to.
   */
  public record Entry(String family, int paragraphs) {}
  /**
   * The anonymous LinkedHashMap keeps insertion order, and the wrapper makes the map read-only.
   */
  public static final Map<String, Entry> ENTRIES = Collections.unmodifiableMap(new LinkedHashMap<>() {{
    put("ultra_panel", new ModuleHelp.Entry("panel", 6)); put("speedometer", new ModuleHelp.Entry("gauge", 1)); put("soviet_steering_wheel", new ModuleHelp.Entry("wheel", 6));
    put("pedal", new ModuleHelp.Entry("pedal", 6)); put("pedal_2", new ModuleHelp.Entry("pedal", 6)); put("pedal_3", new ModuleHelp.Entry("pedal", 6));
    put("gearbox", new ModuleHelp.Entry("gearbox", 7)); put("gear_lever", new ModuleHelp.Entry("gearbox", 7)); put("signal_wire", new ModuleHelp.Entry("wire", 6));
    put("remote_wire", new ModuleHelp.Entry("remote", 7)); put("module_linker", new ModuleHelp.Entry("linker", 5));
    put("aircraft_lever", new ModuleHelp.Entry("lever", 5)); put("track_control_lever", new ModuleHelp.Entry("lever", 5)); put("flight_yoke", new ModuleHelp.Entry("yoke", 5));
    put("keyboard", new ModuleHelp.Entry("keyboard", 6)); put("antique_keyboard", new ModuleHelp.Entry("keyboard", 6));
    put("monitor", new ModuleHelp.Entry("computer", 5)); put("monitor_computer", new ModuleHelp.Entry("computer", 7));
    put("disk_cc", new ModuleHelp.Entry("computer", 5)); put("disk_createradar", new ModuleHelp.Entry("computer", 6));
    put("disk_game", new ModuleHelp.Entry("computer", 5)); put("disk_tetris", new ModuleHelp.Entry("computer", 5)); put("disk_maze", new ModuleHelp.Entry("computer", 2));
    put("speaker", new ModuleHelp.Entry("attachment", 5)); put("vehicle_knob", new ModuleHelp.Entry("lever", 5)); put("vehicle_knob_2", new ModuleHelp.Entry("lever", 5));
    put("signal_lever", new ModuleHelp.Entry("lever", 5));
    put("bobble_duck", new ModuleHelp.Entry("decor", 3)); put("desk_propeller", new ModuleHelp.Entry("decor", 3)); put("coffee_mug", new ModuleHelp.Entry("decor", 3));
    put("bouncing_cake", new ModuleHelp.Entry("decor", 3)); put("birthday_statue", new ModuleHelp.Entry("decor", 3));
    put("creator_statue", new ModuleHelp.Entry("decor", 3)); put("codex_statue", new ModuleHelp.Entry("decor", 3));
  }});
  private ModuleHelp() {}
  /**
   * For example, dashpanels_ultra:pedal_2 returns the pedal entry with 6 paragraphs, while the
   * same path in any other namespace, or an unlisted path, returns null.
   */
  public static Entry get(ResourceLocation id) { return id.getNamespace().equals("dashpanels_ultra") ? ENTRIES.get(id.getPath()) : null; }
  /**
   * Only these three ids are reported as having a ponder scene.
   */
  public static boolean ponder(String id) { return id.equals("ultra_panel") || id.equals("soviet_steering_wheel") || id.equals("monitor_computer"); }
  public static Component line(String id, int index) { String key = "help.dashpanels_ultra." + id + "." + index;
    if (id.equals("soviet_steering_wheel") && index == 2) return Component.translatable(key, WheelPlacementKeys.ENABLE.getTranslatedKeyMessage(), WheelPlacementKeys.MODE.getTranslatedKeyMessage());
    if (id.equals("track_control_lever") && index == 3) return Component.translatable(key, WheelPlacementKeys.ENABLE.getTranslatedKeyMessage());
    return Component.translatable(key); }
}
