/*
 * Hooks the head of MouseHandler's move, button and scroll callbacks so mod input sees raw events
 * before vanilla does. Motion is passed as a delta from the last recorded cursor position, first
 * to remote driving and then to the held keyboard; buttons and scroll go to KeyboardCapture and
 * then to the world computer screens. Cancelling skips vanilla handling entirely, which is why the
 * move hook records the cursor position itself.
 */
package dev.ralvebex.mixin;

import dev.ralvebex.client.ClientControl;
import dev.ralvebex.client.ComputerWorldInput;
import dev.ralvebex.client.KeyboardCapture;

import net.minecraft.client.MouseHandler;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Feeds the raw mouse to remote driving, the held keyboard and the world computer screens. */
@Mixin(value = MouseHandler.class, remap = false)
public abstract class MouseInputMixin {
    /**
     * MouseHandler's own last cursor position; x - xpos is the motion since the last event, so
     * moving from 100 to 103 gives 3.
     */
    @Shadow private double xpos;
    @Shadow private double ypos;

    /**
     * Driving gets the motion first, then the held keyboard. When either consumes it, the cursor
     * position is taken and vanilla turning is skipped.
     */
    @Inject(method = "onMove", at = @At("HEAD"), cancellable = true)
    private void ultra$move(long window, double x, double y, CallbackInfo done) {
        if (ClientControl.mouse(x - xpos, y - ypos) || KeyboardCapture.mouse(x - xpos, y - ypos)) {
            // Vanilla's update is cancelled, so without these two lines the next vanilla move
            // would see this motion too and turn the camera by it.
            xpos = x;
            ypos = y;
            done.cancel();
        }
    }

    /** A captured pointer keeps the button; otherwise a press may start a game on a world computer. */
    @Inject(method = "onPress", at = @At("HEAD"), cancellable = true)
    private void ultra$press(long window, int button, int action, int modifiers, CallbackInfo done) {
        // Capture is read before the button is passed on, so the decision uses the capture state
        // as it stood before this button was handled.
        boolean captured = KeyboardCapture.capturesMouse();
        KeyboardCapture.mouseButton(button, action);
        // Only presses go to ComputerWorldInput; an uncaptured release always falls through to
        // vanilla.
        if (captured || action == GLFW.GLFW_PRESS && ComputerWorldInput.click(button)) done.cancel();
    }

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void ultra$scroll(long window, double horizontal, double vertical, CallbackInfo done) {
        // KeyboardCapture is told of every scroll even when it is not capturing; vanilla is
        // skipped only when captured or a world computer takes it.
        boolean captured = KeyboardCapture.capturesMouse();
        KeyboardCapture.scroll(vertical);
        if (captured || ComputerWorldInput.scroll(vertical)) done.cancel();
    }
}
