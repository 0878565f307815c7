/*
 * Turns mouse motion, attack presses and number keys into control messages for the machine module
 * being held. start seeds the local state from the module, activeMouseMove updates it in a
 * different way for each module type, tick resends state on a timer, and stop sends a final
 * release. Yoke and wheel state goes to the server through UltraMessage; every other module goes
 * through update with a "signal", valve-angle or stop tag. The yoke and wheel paths share
 * wheelDirty and wheelTicks, so a send happens on any change or else on every tenth active tick.
 */
package dev.ralvebex.client;

import dev.ralvebex.control.KeyboardAdapters;
import dev.ralvebex.module.FlightYokeModule;
import dev.ralvebex.module.MachineModule;
import dev.ralvebex.module.SteeringAdapter;
import dev.ralvebex.module.SteeringInput;
import dev.ralvebex.module.SteeringWheelModule;
import dev.ralvebex.module.TrackControlLeverModule;
import dev.ralvebex.module.TrackLeverLogic;
import dev.ralvebex.module.ValveModule;
import dev.ralvebex.network.UltraMessage;

import moth.boxxed.panels.api.module.interaction.ModuleHoldInteraction;
import moth.boxxed.panels.api.module.interaction.ModuleHoldInteractionManager;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class MachineHold extends ModuleHoldInteraction<MachineModule> {
  /**
   * This is the only instance, registered with the hold manager; the static start delegates to it,
   * and calling the empty init forces class initialisation, which performs this registration.
   */
  private static final MachineHold HOLD = (MachineHold) ModuleHoldInteractionManager.register(new MachineHold());
  /**
   * value holds the control position in the module's own range: wheel turn, valve phase as a
   * fraction in [0,1), track lever in [-1,1], or analog level over 15 in [0,1].
   */
  private double value, yokeX, yokeY, yokeRoll, yokeRollDelta;
  /**
   * trackLast is the last track lever step sent, so a step is only sent when it changes.
   */
  private int yokeButtons; private boolean horn, wheelDirty; private int wheelTicks, pedalTicks, trackLast;

  public static void init() {}
  public static void start(Level level, Player player, MachineModule module) { HOLD.startHold(level, player, module); }

  public void start() {
    horn = false; yokeButtons = 0; yokeRollDelta = 0;
    // The yoke starts from the module's current position; the roll delta was zeroed above, so this
    // first send carries no roll change.
    if (module instanceof FlightYokeModule y) { yokeX = y.x(); yokeY = y.y(); yokeRoll = y.roll(); sendYoke(false); }
    wheelTicks = pedalTicks = 0;
    trackLast = module.getAnalog();
    // For example, analog 9 gives 0.6, and a valve phase of 90 gives 0.25.
    value = module instanceof SteeringWheelModule wheel ? wheel.turn()
      : module instanceof ValveModule valve ? valve.phase() / 360.0
      : module.getAnalog() / 15.0; if (module instanceof SteeringWheelModule) sendWheel(); }

  public boolean activeMouseMove(double yaw, double pitch) {
    if (module instanceof FlightYokeModule) {
      // While attack is held on the yoke, horizontal motion accumulates roll instead of moving x;
      // the shown roll is the module's roll plus the delta, clamped to [-1,1], and 180 degrees of
      // motion spans one unit.
      if (horn) { yokeRollDelta += yaw / 180.0; yokeRoll = Math.clamp(((FlightYokeModule) module).roll() + yokeRollDelta, -1, 1); }
      else { yokeX = Math.clamp(yokeX + yaw / 180.0, -1, 1); yokeY = Math.clamp(yokeY - pitch / 180.0, -1, 1); }
      wheelDirty = true; return true;
    } if (module instanceof SteeringWheelModule) {
      // SteeringInput.move decides the new turn; only a real change marks the wheel dirty for the
      // next tick.
      double next = SteeringInput.move(value, yaw * ((SteeringWheelModule) module).speed());
      if (next != value) { value = next; wheelDirty = true; }
      return true; } if (module instanceof ValveModule) {
      yaw = Math.clamp(yaw, -360, 360);
      if (yaw != 0) {
        // The valve gets the clamped angle change itself, while the local value wraps into [0,1);
        // for example 0.9 plus 72 degrees gives 0.1, and the second modulo turns -0.2 into 0.8.
        var tag = new net.minecraft.nbt.CompoundTag(); tag.putDouble("delta_angle", yaw); update(tag);
        value = (((value + yaw / 360.0) % 1.0) + 1.0) % 1.0; } return true; }
    if (module instanceof TrackControlLeverModule) {
      // A non-finite pitch is dropped so it cannot reach value through the clamp.
      if (!Double.isFinite(pitch)) return true;
      // 45 degrees of pitch spans one unit, and moving the mouse up (negative pitch) raises the
      // lever.
      value = Math.clamp(value - pitch / 45.0, -1, 1);
      int next = TrackLeverLogic.fromMouse(value);
      if (next != trackLast) { trackLast = next; send(next); }
      return true; }
    // Other modules take 180 degrees of pitch for the full range and send it as a 0 to 15 signal;
    // for example 0.5 rounds to 8.
    value = Math.clamp(value - pitch / 180.0, 0, 1); send((int) Math.round(value * 15)); return true; }

  public void tick() {
    // The counter only advances when nothing is dirty, because of the short-circuit, so an
    // unchanged yoke or wheel is resent about every tenth tick; both send methods reset the
    // counter.
    if (isActive() && module instanceof FlightYokeModule && (wheelDirty || ++wheelTicks >= 10)) sendYoke(false);
    if (isActive() && module instanceof SteeringWheelModule && (wheelDirty || ++wheelTicks >= 10)) sendWheel();
    // Pedals resend their current signal on every fifth active tick even when the mouse is still.
    if (isActive() && module.kind.pedal() && ++pedalTicks >= 5) { pedalTicks = 0; send((int) Math.round(value * 15)); } }
  private void sendWheel() { wheelDirty = false; wheelTicks = 0; var tag = wheelPacket(); tag.putDouble("turn", value); tag.putBoolean("horn", horn); UltraMessage.toServer(tag); }
  private net.minecraft.nbt.CompoundTag wheelPacket() { var tag = new net.minecraft.nbt.CompoundTag(); tag.putString("op", "wheel_input");
    tag.putLong("pos", module.getParentPos().asLong()); tag.putString("name", module.getName()); tag.putUUID("id", module.id()); return tag; }
  public boolean attack(int action) {
    // On the yoke, attack only switches mouse motion to roll mode, with no send; on the wheel the
    // horn state is sent at once.
    if (isActive() && module instanceof FlightYokeModule) { horn = action != 0; return true; }
    if (isActive() && module instanceof SteeringWheelModule) { horn = action != 0; sendWheel(); return true; }
    return isActive(); }
  private void sendYoke(boolean stop) { wheelDirty = false; wheelTicks = 0; var tag = new net.minecraft.nbt.CompoundTag();
    tag.putString("op", "yoke_input"); tag.putLong("pos", module.getParentPos().asLong());
    tag.putString("name", module.getName()); tag.putUUID("id", module.id()); tag.putDouble("x", yokeX); tag.putDouble("y", yokeY);
    // roll_delta is cleared once sent, so the server receives increments rather than a running
    // total.
    tag.putDouble("roll_delta", yokeRollDelta); yokeRollDelta = 0; tag.putInt("buttons", yokeButtons); tag.putBoolean("stop", stop);
    UltraMessage.toServer(tag); }
  @Override public boolean keyPress(int key, int scan, int mods) { if (isActive() && module instanceof FlightYokeModule
    && key >= org.lwjgl.glfw.GLFW.GLFW_KEY_1 && key <= org.lwjgl.glfw.GLFW.GLFW_KEY_4) {
    // Keys 1 to 4 map to bits 0 to 3; key 3, for example, sets bit 2, value 4.
    yokeButtons |= 1 << key - org.lwjgl.glfw.GLFW.GLFW_KEY_1; wheelDirty = true; return true; }
    return super.keyPress(key, scan, mods); }
  @Override public boolean keyRelease(int key, int scan, int mods) { if (isActive() && module instanceof FlightYokeModule
    && key >= org.lwjgl.glfw.GLFW.GLFW_KEY_1 && key <= org.lwjgl.glfw.GLFW.GLFW_KEY_4) {
    yokeButtons &= ~(1 << key - org.lwjgl.glfw.GLFW.GLFW_KEY_1); wheelDirty = true; return true; }
    return super.keyRelease(key, scan, mods); }
  /**
   * Only the yoke, valve, wheel and pedals send anything on release; other modules keep their last
   * signal, and pedals fall back to 0.
   */
  public void stop() {
    // Any pending yoke change is flushed before the stop message so the last motion is not lost.
    if (module instanceof FlightYokeModule) { if (wheelDirty) sendYoke(false); sendYoke(true); return; }
    if (module instanceof ValveModule || module instanceof SteeringWheelModule) {
      if (wheelDirty && module instanceof SteeringWheelModule) sendWheel();
      // The wheel's stop carries its identity fields and goes to the server directly, while the
      // valve's stop goes through update.
      var tag = module instanceof SteeringWheelModule ? wheelPacket() : new net.minecraft.nbt.CompoundTag();
      tag.putBoolean("stop", true);
      if (module instanceof SteeringWheelModule) UltraMessage.toServer(tag); else update(tag);
    } else if (module.kind.pedal()) send(0); }
  private void send(int value) { net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag(); tag.putInt("signal", value); update(tag); }
  /**
   * The gauge shows the yoke as a point in x and y, the wheel through its own adapter, the track
   * lever as a step from -15 to 15, and other modules as 0 to 360 horizontally when rotary or 0 to
   * 15 vertically otherwise.
   */
  public void renderGui(net.minecraft.client.gui.GuiGraphics g, float partialTick) { MouseControlOverlay.renderGauge(g, g.guiWidth(), g.guiHeight(), module instanceof FlightYokeModule ? KeyboardAdapters.gauge(yokeX, yokeY, -1, 1, "xy")
    : module instanceof SteeringWheelModule ? SteeringAdapter.wheelGauge(value)
    : module instanceof TrackControlLeverModule ? KeyboardAdapters.gauge(TrackLeverLogic.fromMouse(value), 0, -15, 15, "vertical")
    : KeyboardAdapters.gauge(Math.round(value * (module.kind.rotary() ? 360 : 15)), 0, 0, module.kind.rotary() ? 360 : 15, module.kind.rotary() ? "horizontal" : "vertical")); }
}
