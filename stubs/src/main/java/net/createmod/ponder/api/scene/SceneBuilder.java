// Stand-in for Ponder's SceneBuilder: records each call in the scene's log and schedules the ones that act on the scene world.
package net.createmod.ponder.api.scene;

import java.util.function.Consumer;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.instruction.TickingInstruction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class SceneBuilder {
    private final PonderScene scene;
    private final WorldInstructions world = new WorldInstructions();
    private final OverlayInstructions overlay = new OverlayInstructions();

    public SceneBuilder(PonderScene scene) {
        this.scene = scene;
    }

    private void record(Object... parts) {
        StringBuilder line = new StringBuilder();
        for (Object part : parts) line.append(line.isEmpty() ? "" : " ").append(part);
        scene.log.add(line.toString());
    }

    // Records the call and schedules a one-tick instruction that acts on the scene.
    private void run(Consumer<PonderScene> action, Object... parts) {
        record(parts);
        scene.schedule(new TickingInstruction(false, 1) {
            @Override
            public void tick(PonderScene target) {
                super.tick(target);
                action.accept(target);
            }
        });
    }

    /**
     * These calls only add a log line here and change nothing in the scene, unlike Ponder's, which
     * set up the scene or schedule instructions.
     */
    public void title(String id, String title) { record("title", id, title); }
    public void configureBasePlate(int xOffset, int zOffset, int size) { record("configureBasePlate", xOffset, zOffset, size); }
    public void scaleSceneView(float factor) { record("scaleSceneView", factor); }
    public void showBasePlate() { record("showBasePlate"); }
    public void addKeyframe() { record("addKeyframe"); }
    public void markAsFinished() { record("markAsFinished"); }

    public void idle(int ticks) {
        record("idle", ticks);
        scene.schedule(new TickingInstruction(true, ticks));
    }

    public void addInstruction(TickingInstruction instruction) {
        record("addInstruction", instruction.getClass().getSimpleName());
        scene.schedule(instruction);
    }

    public WorldInstructions world() { return world; }
    public OverlayInstructions overlay() { return overlay; }

    public final class WorldInstructions {
        public <T> void modifyBlockEntity(BlockPos pos, Class<T> type, Consumer<T> action) {
            run(target -> {
                if (type.isInstance(target.getWorld().getBlockEntity(pos))) action.accept(type.cast(target.getWorld().getBlockEntity(pos)));
            }, "modifyBlockEntity", pos, type.getSimpleName());
        }

        /**
         * spawnParticles is ignored here; Ponder's setBlock can spawn block-breaking particles
         * when it is true.
         */
        public void setBlock(BlockPos pos, BlockState state, boolean spawnParticles) {
            run(target -> target.setBlock(pos, state), "setBlock", pos, state);
        }

        public void restoreBlocks(Selection selection) {
            run(target -> selection.positions().forEach(target::restoreBlock), "restoreBlocks", selection.positions());
        }

        /**
         * Only logged here, so nothing fades in, unlike Ponder, which shows the selected section
         * in the scene.
         */
        public void showSection(Selection selection, Direction fadeInDirection) {
            record("showSection", selection.positions(), fadeInDirection);
        }
    }

    /**
     * Every overlay call here only logs and draws nothing in the scene.
     */
    public final class OverlayInstructions {
        public TextBuilder showText(int duration) {
            record("showText", duration);
            return new TextBuilder();
        }

        public InputBuilder showControls(Vec3 pos, Pointing pointing, int duration) {
            record("showControls", pos, pointing, duration);
            return new InputBuilder();
        }

        public void showLine(PonderPalette color, Vec3 start, Vec3 end, int duration) {
            record("showLine", color, start, end, duration);
        }
    }

    public final class TextBuilder {
        public TextBuilder text(String text) { record("text", text); return this; }
        public TextBuilder text(String text, Object... params) { record("text", String.format(text, params)); return this; }
        public TextBuilder independent(int y) { record("independent", y); return this; }
    }

    public final class InputBuilder {
        public InputBuilder rightClick() { record("rightClick"); return this; }
        public InputBuilder whileSneaking() { record("whileSneaking"); return this; }
        public InputBuilder withItem(ItemStack stack) { record("withItem", stack.getItem()); return this; }
    }
}
