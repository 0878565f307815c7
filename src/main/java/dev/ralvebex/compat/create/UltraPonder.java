/*
 * Registers three Ponder storyboards that demonstrate the Ultra panel, the steering wheel and the
 * disk computer. Each scene begins with start, which empties the panel at PANEL and replaces
 * NEIGHBOR with air. It then alternates captions, control overlays and idles, editing the panel
 * block entity directly to install modules or push display frames. Two ticking instructions
 * animate the wheel and the snake game by writing into module fields every tick. The scenes assume
 * the schematic holds an UltraPanelBlockEntity at both fixed positions.
 */
package dev.ralvebex.compat.create;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.client.PanelTextureRenderer;
import dev.ralvebex.client.WheelPlacementKeys;
import dev.ralvebex.module.DiskComputerModule;
import dev.ralvebex.module.DisketteItems;
import dev.ralvebex.module.KeyboardModule;
import dev.ralvebex.module.MachineModule;
import dev.ralvebex.module.SteeringWheelModule;
import dev.ralvebex.module.UltraModules;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.index.PanelItems;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

/** Ponder scenes for the Ultra-specific operations. */
public final class UltraPonder implements PonderPlugin {
    /**
     * Scene coordinates put the panel one block above the middle of the 5x5 base plate set in
     * start. NEIGHBOR is the block at +x from it.
     */
    private static final BlockPos PANEL = new BlockPos(2, 1, 2);
    private static final BlockPos NEIGHBOR = new BlockPos(3, 1, 2);

    /**
     * Adds a fresh instance to Ponder's index, which then asks it for its mod id and scenes.
     */
    public static void register() { PonderIndex.addPlugin(new UltraPonder()); }

    @Override public String getModId() { return "dashpanels_ultra"; }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("dashpanels_ultra", path);
    }

    @Override
    public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
        // The first argument is the id the scene is listed under, and the string names the
        // schematic it loads.
        helper.addStoryBoard(id("ultra_panel"), "panel_basics", UltraPonder::panel);
        helper.addStoryBoard(id("soviet_steering_wheel"), "wheel_mount", UltraPonder::wheel);
        helper.addStoryBoard(id("monitor_computer"), "disk_computer", UltraPonder::computer);
    }

    /**
     * The scene argument is not used; the result is only clamped to at least one tick, so
     * pace(scene, 0) gives 1.
     */
    private static int pace(SceneBuilder scene, int ticks) {
        return Math.max(1, ticks);
    }

    private static void start(SceneBuilder scene, SceneBuildingUtil util, String name, String title) {
        scene.title(name, title);
        scene.configureBasePlate(0, 0, 5);
        scene.scaleSceneView(0.85F);
        // Modules are cleared and the neighbour becomes air before anything is shown, so every
        // scene starts with a bare, isolated panel whatever the schematic holds. The false
        // argument suppresses block-change particles.
        scene.world().modifyBlockEntity(PANEL, UltraPanelBlockEntity.class, UltraPanelBlockEntity::clearModules);
        scene.world().setBlock(NEIGHBOR, Blocks.AIR.defaultBlockState(), false);
        // Runs after clearModules, so whatever it recomputes already sees the emptied panel.
        scene.world().modifyBlockEntity(PANEL, UltraPanelBlockEntity.class, PanelTextureRenderer::invalidate);
        scene.showBasePlate();
        scene.idle(pace(scene, 8));
    }

    private static void caption(SceneBuilder scene, String text, int duration) {
        // Each caption starts a keyframe, letting the viewer jump between caption steps.
        // independent(12) keeps the text at a fixed screen height instead of pinning it to a world
        // point.
        scene.addKeyframe();
        scene.overlay().showText(pace(scene, duration)).text(text).independent(12);
    }

    private static void placePanel(SceneBuilder scene, SceneBuildingUtil util) {
        // The hint sits 0.65 above the block centre, just over the panel's top face.
        scene.overlay().showControls(Vec3.atCenterOf(PANEL).add(0, .65, 0), Pointing.DOWN, pace(scene, 24))
            .rightClick().withItem(new ItemStack(DashPanelsUltra.PANEL.get()));
        scene.world().showSection(util.select().position(PANEL), Direction.DOWN);
        scene.idle(pace(scene, 20));
    }

    /**
     * The getModule check leaves an existing module of the same name untouched. Otherwise a module
     * of the kind's registered type is built from x and z. The block entity changes at once, while
     * the overlay shows the kind's item being used.
     */
    private static void install(SceneBuilder scene, UltraModules.Kind kind, String name, int x, int z) {
        scene.world().modifyBlockEntity(PANEL, UltraPanelBlockEntity.class, panel -> {
            if (panel.getModule(name) == null) panel.addModule(name, UltraModules.TYPES.get(kind).get().create(x, z));
        });
        scene.overlay().showControls(Vec3.atCenterOf(PANEL).add(0, 1, 0), Pointing.DOWN, pace(scene, 24))
            .rightClick().withItem(new ItemStack(UltraModules.ITEMS.get(kind).get()));
    }

    private static void panel(SceneBuilder scene, SceneBuildingUtil util) {
        start(scene, util, "coolpanel_basics", "CoolPanel: placement and controls");
        caption(scene, "The CoolPanel is the main block in DashPanels Ultra. Install modules on its surfaces.", 60);
        placePanel(scene, util);
        scene.idle(pace(scene, 40));

        caption(scene, "Right-click with a module to install it. The preview arrow shows its orientation.", 75);
        install(scene, UltraModules.Kind.STEERING, "wheel", 6, 3);
        scene.idle(pace(scene, 20));
        install(scene, UltraModules.Kind.PEDAL, "pedal", 0, 4);
        scene.idle(pace(scene, 55));

        caption(scene, "Shift + right-click switches BLACK Panel Link Wire modes. Controller mode enables panel driving.", 65);
        scene.overlay().showControls(Vec3.atCenterOf(PANEL).add(0, .7, 0), Pointing.DOWN, pace(scene, 80))
            .rightClick().whileSneaking().withItem(new ItemStack(DashPanelsUltra.REMOTE_WIRE.get()));
        scene.idle(pace(scene, 65));

        caption(scene, "Assign keys with the DashPanels wrench. Empty-hand right-click starts driving; Esc exits.", 70);
        // The wheel turns from 0 to -0.7 over 24 ticks. The idle of 26 lets it finish before the
        // pedal changes.
        scene.addInstruction(new WheelMotion("wheel", 0, -0.7f, pace(scene, 24)));
        scene.idle(pace(scene, 26));
        scene.world().modifyBlockEntity(PANEL, UltraPanelBlockEntity.class, panel -> {
            Module module = panel.getModule("pedal");
            // The pedal gets full signal 15, and rendered and previous are set to the same value,
            // so both read 15 straight away.
            if (module instanceof MachineModule pedal) { pedal.acceptSignal(15); pedal.rendered = 15; pedal.previous = 15; }
        });
        // A full sweep from -0.7 to 0.7 over 28 ticks, followed by a longer idle of 44 that holds
        // the end pose.
        scene.addInstruction(new WheelMotion("wheel", -0.7f, 0.7f, pace(scene, 28)));
        scene.idle(pace(scene, 44));

        caption(scene, "Adjacent panels connect automatically. BLACK wire in network mode links distant panels.", 65);
        // Brings back the schematic block that start replaced with air, then empties it. Both
        // panels are invalidated because they are now adjacent.
        scene.world().restoreBlocks(util.select().position(NEIGHBOR));
        scene.world().modifyBlockEntity(NEIGHBOR, UltraPanelBlockEntity.class, UltraPanelBlockEntity::clearModules);
        scene.world().modifyBlockEntity(PANEL, UltraPanelBlockEntity.class, PanelTextureRenderer::invalidate);
        scene.world().modifyBlockEntity(NEIGHBOR, UltraPanelBlockEntity.class, PanelTextureRenderer::invalidate);
        scene.world().showSection(util.select().position(NEIGHBOR), Direction.DOWN);
        scene.overlay().showControls(Vec3.atCenterOf(NEIGHBOR).add(0, .7, 0), Pointing.DOWN, pace(scene, 70))
            .rightClick().withItem(new ItemStack(DashPanelsUltra.REMOTE_WIRE.get()));
        scene.idle(pace(scene, 65));

        caption(scene, "RED Internal Module Wire: select an input/channel, then an output. Shift clears the selection.", 70);
        // With no click action, the overlay shows only the held wire item.
        scene.overlay().showControls(Vec3.atCenterOf(PANEL).add(0, .7, 0), Pointing.DOWN, pace(scene, 80))
            .withItem(new ItemStack(DashPanelsUltra.MODULE_LINKER.get()));
        scene.idle(pace(scene, 70));
        scene.markAsFinished();
    }

    private static void wheel(SceneBuilder scene, SceneBuildingUtil util) {
        start(scene, util, "steering_wheel", "Steering wheel: placement and signals");
        caption(scene, "Install the steering wheel on a free mounting point of the CoolPanel.", 60);
        placePanel(scene, util);
        scene.idle(pace(scene, 40));

        caption(scene, "R/T/Y rotate the mount; Shift reverses rotation. V opens placement and small/large model settings.", 75);
        // A bare item hint with no click, since this step explains key rotation rather than
        // placement.
        scene.overlay().showControls(Vec3.atCenterOf(PANEL).add(0, .8, 0), Pointing.DOWN, pace(scene, 80))
            .withItem(new ItemStack(UltraModules.ITEMS.get(UltraModules.Kind.STEERING).get()));
        scene.idle(pace(scene, 75));

        scene.addKeyframe();
        // showText is used directly instead of caption because the text takes format arguments.
        // These are the current display names of the two bindings, so the caption matches the
        // player's configured keys, and the keyframe is added by hand.
        scene.overlay().showText(pace(scene, 80))
            .text("Hold %s and scroll to offset the wheel. %s changes the offset axis.",
                WheelPlacementKeys.ENABLE.getTranslatedKeyMessage().getString(),
                WheelPlacementKeys.MODE.getTranslatedKeyMessage().getString())
            .independent(12);
        scene.idle(pace(scene, 80));

        caption(scene, "Right-click to install. Successful placement resets the item settings; the installed wheel keeps them.", 70);
        // start cleared every module, so this "wheel" is always installed fresh at 3,3.
        install(scene, UltraModules.Kind.STEERING, "wheel", 3, 3);
        scene.idle(pace(scene, 70));

        caption(scene, "Wrench the installed wheel to adjust speed and model. Assign keys in panel controls.", 65);
        scene.overlay().showControls(Vec3.atCenterOf(PANEL).add(0, .8, 0), Pointing.DOWN, pace(scene, 65))
            .rightClick().withItem(new ItemStack(PanelItems.WRENCH.get()));
        scene.idle(pace(scene, 65));

        caption(scene, "Turning left increases the left channel. The right channel stays at zero.", 60);
        // A negative turn is a left turn here, going from centre to -0.85 over 30 ticks, while the
        // idle of 60 holds it.
        scene.addInstruction(new WheelMotion("wheel", 0, -.85f, pace(scene, 30)));
        scene.idle(pace(scene, 60));

        caption(scene, "Turning right increases the right channel. Center clears both; the horn has a separate channel.", 70);
        // Swings across centre to the right over 35 ticks, and the next instruction returns it to
        // 0.
        scene.addInstruction(new WheelMotion("wheel", -.85f, .85f, pace(scene, 35)));
        scene.idle(pace(scene, 35));
        scene.addInstruction(new WheelMotion("wheel", .85f, 0, pace(scene, 35)));
        scene.idle(pace(scene, 35));
        scene.markAsFinished();
    }

    private static void computer(SceneBuilder scene, SceneBuildingUtil util) {
        start(scene, util, "disk_computer", "Disk computer: drive, disks and keyboard");
        caption(scene, "Install the disk computer on a CoolPanel. Leave space in front for the keyboard.", 60);
        placePanel(scene, util);
        scene.idle(pace(scene, 40));

        caption(scene, "Place the computer at the back. Its mounting footprint leaves room for a keyboard on this panel.", 65);
        // The computer goes at 2,6 and the keyboard later at 0,0, matching the captions' back and
        // front placement.
        install(scene, UltraModules.Kind.MONITOR_COMPUTER, "computer", 2, 6);
        // Pushes a synthetic display state of a closed drive, no disk and paused.
        frame(scene, false, DiskComputerModule.Mode.NONE, true);
        scene.idle(pace(scene, 65));

        caption(scene, "Without a boot disk you see the blue BIOS. Shift + right-click opens the drive.", 70);
        frame(scene, true, DiskComputerModule.Mode.NONE, true);
        scene.overlay().showControls(Vec3.atCenterOf(PANEL).add(0, .9, 0), Pointing.DOWN, pace(scene, 80))
            .rightClick().whileSneaking();
        scene.idle(pace(scene, 70));

        caption(scene, "Right-click the open, empty drive with a disk. The disk appears inside and its program starts.", 70);
        scene.overlay().showControls(Vec3.atCenterOf(PANEL).add(0, .8, 0), Pointing.DOWN, pace(scene, 70))
            .rightClick().withItem(DisketteItems.stack(DiskComputerModule.Mode.SNAKE));
        // Shows the open drive with the disk inserted, then the closed drive 30 ticks later.
        frame(scene, true, DiskComputerModule.Mode.SNAKE, true);
        scene.idle(pace(scene, 30));
        frame(scene, false, DiskComputerModule.Mode.SNAKE, true);
        scene.idle(pace(scene, 40));

        caption(scene, "Install a keyboard in front. BLACK Panel Link Wire pairs the keyboard first, then the computer.", 80);
        install(scene, UltraModules.Kind.KEYBOARD, "keyboard", 0, 0);
        scene.overlay().showControls(Vec3.atCenterOf(PANEL).add(0, .7, 0), Pointing.DOWN, pace(scene, 80))
            .rightClick().withItem(new ItemStack(DashPanelsUltra.REMOTE_WIRE.get()));
        // The line ends are absolute scene coordinates above the panel, drawn between the keyboard
        // and computer areas rather than computed from PANEL.
        scene.overlay().showLine(PonderPalette.RED, new Vec3(2.5, 2.15, 2.2), new Vec3(2.5, 2.7, 2.65), pace(scene, 90));
        scene.idle(pace(scene, 80));

        caption(scene, "Right-click the keyboard to type. Snake: WASD/arrows move, Enter pauses, R restarts. Esc releases input.", 80);
        frame(scene, false, DiskComputerModule.Mode.SNAKE, false);
        // SnakeMotion runs 70 ticks, and the idle of 80 leaves 10 more on the last frame.
        scene.addInstruction(new SnakeMotion(pace(scene, 70)));
        scene.idle(pace(scene, 80));

        caption(scene, "CC disk needs CC:Tweaked; radar disk needs Create Radar. Games need neither. CC files stay on the computer.", 90);
        scene.idle(pace(scene, 90));

        caption(scene, "Shift + right-click opens the drive. Empty-hand right-click ejects the disk. Shift + right-click closes it.", 70);
        // Open with disk, then open and empty once ejected, then closed and empty, which replays
        // the eject sequence through three frames.
        frame(scene, true, DiskComputerModule.Mode.SNAKE, true);
        scene.idle(pace(scene, 20));
        frame(scene, true, DiskComputerModule.Mode.NONE, true);
        scene.idle(pace(scene, 25));
        frame(scene, false, DiskComputerModule.Mode.NONE, true);
        scene.idle(pace(scene, 25));
        scene.markAsFinished();
    }

    /**
     * Builds the tag that acceptFrame reads, with power always on. The mode is stored by ordinal,
     * so reordering Mode changes what a frame shows. The status is "insert_disk" only for NONE,
     * and the food and snake cells are fixed, with the head listed first.
     */
    private static net.minecraft.nbt.CompoundTag display(boolean open, DiskComputerModule.Mode mode, boolean paused) {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.putBoolean("disk_power", true); tag.putBoolean("disk_open", open); tag.putInt("disk_mode", mode.ordinal()); tag.putBoolean("game_paused", paused);
        tag.putString("disk_status", mode == DiskComputerModule.Mode.NONE ? "insert_disk" : "");
        tag.putInt("game_food", 209); tag.putIntArray("game_snake", new int[]{200, 199, 198});
        return tag;
    }

    private static void frame(SceneBuilder scene, boolean open, DiskComputerModule.Mode mode, boolean paused) {
        // The pattern match skips the edit when no DiskComputerModule is named "computer", so
        // frames pushed before install do nothing.
        scene.world().modifyBlockEntity(PANEL, UltraPanelBlockEntity.class, panel -> {
            Module module = panel.getModule("computer");
            if (module instanceof DiskComputerModule computer) computer.acceptFrame(display(open, mode, paused));
        });
    }

    /**
     * Non-blocking (false), so the scene keeps running during the motion, which is why each use is
     * followed by an idle.
     */
    private static final class WheelMotion extends net.createmod.ponder.foundation.instruction.TickingInstruction {
        private final String name; private final float from, to;
        WheelMotion(String name, float from, float to, int ticks) { super(false, ticks); this.name=name; this.from=from; this.to=to; }
        @Override public void tick(net.createmod.ponder.foundation.PonderScene scene) {
            super.tick(scene);
            if (scene.getWorld().getBlockEntity(PANEL) instanceof UltraPanelBlockEntity panel && panel.getModule(name) instanceof SteeringWheelModule wheel) {
                // super.tick has already counted remainingTicks down, so t runs from 1/total up to
                // exactly 1. With 24 ticks from 0 to -0.7, tick 12 gives t 0.5 and a turn of
                // -0.35, and the last tick lands on `to`.
                float t = (float)(totalTicks - remainingTicks) / totalTicks;
                float turn = from + (to - from) * t;
                // renderedTurn is copied into previousTurn before being overwritten, keeping one
                // tick of history. acceptState then applies the same turn with false.
                wheel.previousTurn = wheel.renderedTurn; wheel.renderedTurn = turn; wheel.acceptState(turn, false);
            }
        }
    }

    private static final class SnakeMotion extends net.createmod.ponder.foundation.instruction.TickingInstruction {
        SnakeMotion(int ticks) { super(false, ticks); }
        @Override public void tick(net.createmod.ponder.foundation.PonderScene scene) {
            super.tick(scene);
            if (scene.getWorld().getBlockEntity(PANEL) instanceof UltraPanelBlockEntity panel) {
                // step spreads 0 to 9 over the run; for 70 ticks, 35 elapsed gives 35*9/70 = 4.
                // max(1, …) guards division by zero.
                int step = (totalTicks - remainingTicks) * 9 / Math.max(1, totalTicks);
                if (panel.getModule("computer") instanceof DiskComputerModule computer) {
                    net.minecraft.nbt.CompoundTag tag = display(false, DiskComputerModule.Mode.SNAKE, false);
                    // head is 200 + step, so it starts on the fixed head cell from display and
                    // moves one cell per step up to 209, the food cell display sets.
                    int head = 8 + step + 192;
                    tag.putIntArray("game_snake", new int[]{head, head - 1, head - 2});
                    computer.acceptFrame(tag);
                }
                if (panel.getModule("keyboard") instanceof KeyboardModule keyboard) {
                    java.util.BitSet keys = new java.util.BitSet();
                    // D is held while remainingTicks % 24 is under 12, giving alternating
                    // stretches of about 12 ticks. Once remainingTicks reaches 0, an empty set
                    // releases every key. Bits are indexed by GLFW key code.
                    if (remainingTicks > 0 && remainingTicks % 24 < 12) keys.set(GLFW.GLFW_KEY_D);
                    keyboard.accept(keys.toLongArray());
                }
            }
        }
    }
}
