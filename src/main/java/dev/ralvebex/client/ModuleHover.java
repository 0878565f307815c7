/*
 * Runs after the GUI is drawn to work out which panel module the crosshair is on, moving the
 * panel's selection onto speedometer gauges and passing the hovered module to the tutorial book
 * overlay. render checks the screen and hit state, and pick casts the view ray into the panel's
 * space, tests it against the panel body and then each module's shape, and keeps the nearest hit
 * in front of the body. The static lastGauge and lastExact keep a gauge hovered for up to two game
 * ticks after its exact hit is lost.
 */
package dev.ralvebex.client;

import dev.ralvebex.module.SpeedometerModule;
import dev.ralvebex.panel.StockPanelSupport;
import dev.ralvebex.panel.UltraPanelBlockEntity;
import dev.ryanhcode.sable.companion.ClientSubLevelAccess;
import dev.ryanhcode.sable.companion.SableCompanion;

import java.lang.ref.WeakReference;

import moth.boxxed.panels.api.module.PlacementManager;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.joml.Matrix4f;

public final class ModuleHover {
  private record Target(moth.boxxed.panels.api.module.Module module, Vec3 local) {}
  /**
   * A weak reference, so a removed gauge module is not kept alive by the hover memory.
   */
  private static WeakReference<SpeedometerModule> lastGauge = new WeakReference<>(null);
  private static long lastExact;

  private ModuleHover() {}
  public static void render(RenderGuiEvent.Post event) {
    // Nothing is done, and the gauge memory is dropped, when there is no level or player, a screen
    // other than the driving screen is open, or the crosshair is not on a block.
    var mc = Minecraft.getInstance(); if (mc.level == null || mc.player == null || mc.screen != null && !(mc.screen instanceof DrivingScreen) || !(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) { forgetGauge(); return; }
    boolean book = !mc.options.hideGui && TutorialBookHud.heldInLeftHand(mc.player);
    var tutorialEntity = mc.level.getBlockEntity(hit.getBlockPos()); moth.boxxed.panels.api.module.Module tutorialModule = null;
    if (!(tutorialEntity instanceof moth.boxxed.panels.api.panel.AbstractPanelBlockEntity panel)) forgetGauge();
    else {
      var selectedModule = panel.getModule(panel.getSelectedModule(mc.player));
      boolean support = panel instanceof UltraPanelBlockEntity || StockPanelSupport.supported(panel);
      // Exact picking only runs when the book is held or the panel holds a speedometer.
      boolean gaugePanel = book || selectedModule instanceof SpeedometerModule || panel.getModules().values().stream().anyMatch(SpeedometerModule.class::isInstance);
      // On unsupported or gauge-free panels, the book simply describes whatever the panel has
      // selected.
      if (!support || !gaugePanel) { forgetGauge(); tutorialModule = selectedModule; } else {
        var tutorialTarget = pick(mc, panel, event.getPartialTick().getGameTimeDeltaPartialTick(true));
        if (tutorialTarget != null) tutorialModule = tutorialTarget.module();
        // The selection is moved when a gauge is hit, or when any module is hit while a gauge is
        // selected, using the local hit plus the module position over 16 on x and z; if nothing is
        // hit while a gauge is selected, the selection is cleared.
        if (tutorialModule instanceof SpeedometerModule || tutorialModule != null && selectedModule instanceof SpeedometerModule) {
          var pos = tutorialModule.getPos(); panel.setSelectedModule(mc.player, tutorialTarget.local().add(pos.x / 16.0, 0, pos.y / 16.0), tutorialModule.getName()); }
        else if (selectedModule instanceof SpeedometerModule) panel.setSelectedModule(mc.player, null, ""); } }
    if (book) TutorialBookHud.draw(event.getGuiGraphics(), mc.level.getBlockState(hit.getBlockPos()).getBlock(), tutorialEntity, tutorialModule);
  }

  private static Target pick(Minecraft mc, moth.boxxed.panels.api.panel.AbstractPanelBlockEntity panel, float partial) {
    var camera = mc.getCameraEntity(); if (camera == null) return null;
    var companion = SableCompanion.INSTANCE;
    Vec3 eyeW = companion.getEyePositionInterpolated(camera, partial), lookW = camera.getViewVector(partial);
    Vec3 endW = eyeW.add(lookW.scale(mc.player.blockInteractionRange()));
    var sub = companion.getContaining(panel);
    // A panel inside a sub-level uses the interpolated client render pose or the logical pose; a
    // null pose leaves the ray in world space.
    var pose = sub instanceof ClientSubLevelAccess client ? client.renderPose(partial) : sub == null ? null : sub.logicalPose();
    Vec3 base = Vec3.atLowerCornerOf(panel.getBlockPos());
    // The ray ends are expressed relative to the panel block's lower corner, the space the body
    // shape and module matrices use.
    Vec3 eye = (pose == null ? eyeW : pose.transformPositionInverse(eyeW)).subtract(base), end = (pose == null ? endW : pose.transformPositionInverse(endW)).subtract(base);
    VoxelShape body = panel instanceof UltraPanelBlockEntity ultra ? ultra.bodyShape() : StockPanelSupport.bodyShape(panel);
    BlockHitResult bodyHit = body.clip(eye, end, BlockPos.ZERO);
    // Squared distance plus a small epsilon, so a module lying flush on the body surface still
    // beats the body hit.
    double bodyDist = bodyHit == null ? Double.POSITIVE_INFINITY : bodyHit.getLocation().distanceToSqr(eye) + 1e-7;
    Target best = null; double bestDist = bodyDist;
    for (var module : panel.getModules().values()) { if (PlacementManager.isMovingModule(module) || module.getVoxelShape().isEmpty()) continue;
      Matrix4f m = panel instanceof UltraPanelBlockEntity ultra ? ultra.moduleMatrix(module) : StockPanelSupport.matrix(panel, module), inv = new Matrix4f(m).invert();
      Vec3 localStart = new Vec3(inv.transformPosition(eye.toVector3f())), localEnd = new Vec3(inv.transformPosition(end.toVector3f()));
      // Rays starting below the module's local plane are skipped.
      if (localStart.y < -1e-4) continue;
      BlockHitResult hit = module.getVoxelShape().clip(localStart, localEnd, BlockPos.ZERO); if (hit == null) continue;
      // The hit is mapped back to panel space so that distances from different modules can be
      // compared.
      Vec3 local = hit.getLocation(); double dist = new Vec3(m.transformPosition(local.toVector3f())).distanceToSqr(eye);
      if (dist < bestDist) { bestDist = dist; best = new Target(module, local); } }
    long now = mc.level.getGameTime();
    if (best != null) {
      // An exact gauge hit refreshes the hover time; a hit on any other module drops the gauge
      // memory.
      if (best.module instanceof SpeedometerModule gauge) { if (lastGauge.get() != gauge) lastGauge = new WeakReference<>(gauge); lastExact = now; }
      else forgetGauge(); return best; }
    // Keep a gauge hovered for a couple of ticks after the exact hit is lost, using its slightly inflated bounds
    var cached = lastGauge.get();
    // The fallback only applies if the remembered gauge is still on this panel under the same
    // name, is not being moved, and was hit exactly at most two ticks ago; a clock that went
    // backwards also cancels it.
    if (cached == null || cached.parentBlockEntity != panel || panel.getModules().normalGet(cached.getName()) != cached || now < lastExact || now - lastExact > 2 || PlacementManager.isMovingModule(cached)) { forgetGauge(); return null; }
    Matrix4f m = panel instanceof UltraPanelBlockEntity ultra ? ultra.moduleMatrix(cached) : StockPanelSupport.matrix(panel, cached), inv = new Matrix4f(m).invert();
    Vec3 localStart = new Vec3(inv.transformPosition(eye.toVector3f())), localEnd = new Vec3(inv.transformPosition(end.toVector3f()));
    if (localStart.y >= -1e-4) {
      // The bounds are widened by 0.015625 in local x and z only, and the hit is kept only when it
      // is not farther than the panel body.
      var clip = cached.getVoxelShape().bounds().inflate(0.015625, 0, 0.015625).clip(localStart, localEnd);
      if (clip.isPresent() && new Vec3(m.transformPosition(clip.get().toVector3f())).distanceToSqr(eye) <= bodyDist) return new Target(cached, clip.get()); }
    forgetGauge(); return null; }
  private static void forgetGauge() { lastGauge.clear(); }
}
