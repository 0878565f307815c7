/*
 * A ComputerCraft computer screen that draws nothing, letting the player control a computer while
 * looking at its monitor in the world. A single static session holds the active instance. It is
 * created when a matching computer menu opens, either through attachCurrent or by replacing a
 * ComputerScreen in opening, and it is ended by closeSession. Keys and characters go to
 * KeyboardCapture. Mouse input arrives through the static move, button and scroll methods, which
 * hit-test the mouse against the terminal projection that drawPointer captures during world
 * rendering and map the hit to 1-based cells. File drops and upload results pass through to the
 * base ComputerCraft handling.
 */
package dev.ralvebex.compat.cc;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import dan200.computercraft.client.gui.AbstractComputerScreen;
import dan200.computercraft.client.gui.ComputerScreen;
import dan200.computercraft.client.gui.widgets.TerminalWidget;
import dan200.computercraft.core.terminal.Terminal;
import dan200.computercraft.shared.computer.inventory.AbstractComputerMenu;
import dan200.computercraft.shared.computer.upload.UploadResult;

import dev.ralvebex.client.KeyboardCapture;
import dev.ralvebex.client.TerminalPointerProjection;
import dev.ralvebex.module.MonitorModule;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.slf4j.LoggerFactory;

public final class WorldComputerScreen extends AbstractComputerScreen<AbstractComputerMenu> {
    /**
     * The one live screen. The constructor sets it and only closeSession clears it.
     */
    private static WorldComputerScreen session;
    /**
     * Bitmask of pressed buttons, bit 0 for the left button. Releases and releaseMouse send
     * mouseUp only for buttons whose press was forwarded.
     */
    private int heldMouse;
    private boolean cursorLocked, pointerInside;
    private final TerminalPointerProjection projection = new TerminalPointerProjection();
    /**
     * Time of the last successful projection capture. updatePointer treats no capture, or one
     * older than 0.5 s, as no surface.
     */
    private long surfaceAt = Long.MIN_VALUE;

    private WorldComputerScreen(AbstractComputerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 0);
        session = this;
        LoggerFactory.getLogger(WorldComputerScreen.class)
            .info("Ultra world CC: native cursor and file transfer session opened");
    }

    /**
     * Reads the display stack's "dashpanels_ultra_monitor" compound. Missing data yields an empty
     * compound, so hasUUID fails and nothing matches.
     */
    private static boolean matches(AbstractComputerMenu menu) {
        CompoundTag data = menu.getDisplayStack().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
            .copyTag().getCompound("dashpanels_ultra_monitor");
        return data.hasUUID("machine_id") && KeyboardCapture.matchesCC(data.getUUID("machine_id"));
    }

    public static void attachCurrent() {
        Minecraft mc = Minecraft.getInstance();
        // Opens at most one session, and only when the open container is a computer menu tied to
        // the captured machine.
        if (!sessionOpen() && mc.player != null && mc.player.containerMenu instanceof AbstractComputerMenu menu && matches(menu))
            mc.setScreen(new WorldComputerScreen(menu, mc.player.getInventory(), Component.literal("Computer")));
    }

    public static void opening(ScreenEvent.Opening event) {
        // Returns early outside CC mode and for this screen itself, so a screen set here is never
        // wrapped again.
        if (!KeyboardCapture.ccMode() || event.getNewScreen() instanceof WorldComputerScreen) return;
        if (event.getNewScreen() instanceof ComputerScreen<?> screen
            && Minecraft.getInstance().player != null
            && matches(screen.getMenu()))
            event.setNewScreen(new WorldComputerScreen(screen.getMenu(),
                Minecraft.getInstance().player.getInventory(), screen.getTitle()));
    }

    public static boolean current() { return session != null && Minecraft.getInstance().screen == session; }

    /**
     * current() tests the displayed screen. sessionOpen() tests the container menu, so it stays
     * true while another screen covers the session.
     */
    public static boolean sessionOpen() {
        LocalPlayer player = Minecraft.getInstance().player;
        return session != null && player != null && player.containerMenu == session.menu;
    }

    public static void syncCursor() {
        if (session == null) return;
        Minecraft mc = Minecraft.getInstance();
        // The cursor is grabbed only while this screen is shown, the window is focused and camera
        // mode is on. The early return limits GLFW calls to actual changes.
        boolean want = current() && mc.isWindowActive() && KeyboardCapture.ccCameraMode();
        if (want == session.cursorLocked) return;
        session.cursorLocked = want;
        if (want) InputConstants.grabOrReleaseMouse(mc.getWindow().getWindow(), InputConstants.CURSOR_DISABLED,
            mc.getWindow().getScreenWidth() / 2.0, mc.getWindow().getScreenHeight() / 2.0);
        else GLFW.glfwSetInputMode(mc.getWindow().getWindow(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
        // Keeps the jump between the released and grabbed cursor positions from being read as
        // camera movement.
        mc.mouseHandler.setIgnoreFirstMove();
    }

    @Override protected TerminalWidget createTerminal() {
        // Placed far off screen. The widget carries the terminal, input and actions, while the
        // empty render overrides below draw nothing.
        return new TerminalWidget(menu.getTerminal(), computerInput, computerActions, -10000, -10000);
    }

    /**
     * Rendering is left empty so the world stays visible; the monitor's own rendering shows the
     * terminal.
     */
    @Override public void render(GuiGraphics graphics, int x, int y, float partial) {}
    @Override public void renderBg(GuiGraphics graphics, float partial, int x, int y) {}
    @Override public void renderBackground(GuiGraphics graphics, int x, int y, float partial) {}
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Key state goes to KeyboardCapture as 1 for press and 0 for release; returning true marks the
     * event handled.
     */
    @Override public boolean keyPressed(int key, int scan, int mods) { KeyboardCapture.physical(key, 1); return true; }
    @Override public boolean keyReleased(int key, int scan, int mods) { KeyboardCapture.physical(key, 0); return true; }
    @Override public boolean charTyped(char character, int mods) { KeyboardCapture.character(character); return true; }
    /**
     * Screen mouse events are swallowed here. Terminal mouse input goes through the static methods
     * below.
     */
    @Override public boolean mouseClicked(double x, double y, int button) { return true; }
    @Override public boolean mouseReleased(double x, double y, int button) { return true; }
    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) { return true; }
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) { return true; }

    @Override public void onFilesDrop(List<Path> files) {
        LoggerFactory.getLogger(WorldComputerScreen.class)
            .info("Ultra world CC: forwarding {} dropped file(s) to native ComputerCraft upload", files.size());
        super.onFilesDrop(files);
    }

    @Override public void uploadResult(UploadResult result, Component message) {
        LoggerFactory.getLogger(WorldComputerScreen.class)
            .info("Ultra native CC upload result: {}", result);
        super.uploadResult(result, message);
    }
    /**
     * Maps pointer X from 0–160 onto the columns, 1-based and clamped. For example, x = 80 on 51
     * columns gives (int) 25.5 = 25, plus 1 = column 26.
     */
    private int column() {
        return Math.clamp((int) (KeyboardCapture.pointerX() / 160.0
            * menu.getTerminal().getWidth()) + 1, 1, menu.getTerminal().getWidth());
    }

    /**
     * Same for Y over 0–120. For example, y = 119 on 19 rows gives (int) 18.84 = 18, plus 1 = row
     * 19.
     */
    private int row() {
        return Math.clamp((int) (KeyboardCapture.pointerY() / 120.0
            * menu.getTerminal().getHeight()) + 1, 1, menu.getTerminal().getHeight());
    }

    /**
     * Fails when this screen is not shown, in camera mode, or when the capture is missing or
     * stale. On a hit it stores u and v in KeyboardCapture, which column() and row() then read.
     */
    public static boolean updatePointer() {
        if (!current() || KeyboardCapture.ccCameraMode()
            || session.surfaceAt == Long.MIN_VALUE
            || System.nanoTime() - session.surfaceAt > 500_000_000L) {
            if (session != null) session.pointerInside = false;
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        TerminalPointerProjection.Point point = session.projection.hit(
            mc.mouseHandler.xpos(), mc.mouseHandler.ypos(),
            mc.getWindow().getScreenWidth(), mc.getWindow().getScreenHeight());
        session.pointerInside = point != null;
        if (point != null) KeyboardCapture.ccPointer(point.u(), point.v());
        return session.pointerInside;
    }

    public static void move() {
        // A move is sent only while the pointer is on the terminal.
        if (updatePointer()) session.computerInput.mouseMove(session.column(), session.row());
    }
    public static void button(int button, int action) {
        // Only GLFW buttons 0 to 2 are handled; ComputerCraft numbers them from 1.
        if (!current() || button < 0 || button > 2) return;
        int ccButton = button + 1;
        if (action == GLFW.GLFW_PRESS) {
            // A press needs the pointer on the terminal. A release of a held button is sent
            // without a hit test, at the last mapped cell.
            if (!updatePointer()) return;
            session.heldMouse |= 1 << button;
            session.computerInput.mouseClick(ccButton, session.column(), session.row());
        } else if (action == GLFW.GLFW_RELEASE && (session.heldMouse & 1 << button) != 0) {
            session.heldMouse &= ~(1 << button);
            session.computerInput.mouseUp(ccButton, session.column(), session.row());
        }
    }

    public static void scroll(double vertical) {
        if (!current() || !Double.isFinite(vertical) || vertical == 0 || !updatePointer()) return;
        // Positive wheel values (up) send -1 and negative values send 1.
        session.computerInput.mouseScroll(vertical > 0 ? -1 : 1, session.column(), session.row());
    }

    /**
     * Sends mouseUp for every held button at the current mapped cell, so the computer is not left
     * with a button down.
     */
    public static void releaseMouse() {
        if (session == null) return;
        for (int i = 0; i < 3; i++) if ((session.heldMouse & 1 << i) != 0)
            session.computerInput.mouseUp(i + 1, session.column(), session.row());
        session.heldMouse = 0;
    }

    /**
     * Releases held buttons and restores the cursor while the session is still set, because both
     * read it. The session is cleared before the container and screen are closed. Each of those is
     * closed only if it still belongs to this session.
     */
    public static void closeSession() {
        WorldComputerScreen old = session;
        if (old == null) return;
        releaseMouse();
        Minecraft mc = Minecraft.getInstance();
        if (old.cursorLocked) GLFW.glfwSetInputMode(mc.getWindow().getWindow(),
            GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
        session = null;
        if (mc.player != null && mc.player.containerMenu == old.menu) mc.player.closeContainer();
        if (mc.screen == old) mc.setScreen(null);
    }
    @Override public void onClose() {
        KeyboardCapture.stop();
        closeSession();
    }

    /**
     * Runs while a monitor renders and builds the full projection, model-view and pose matrix for
     * the terminal plane. Non-finite or near-singular matrices are skipped. A successful capture
     * sized at 6 by 9 font pixels per cell refreshes surfaceAt, which keeps updatePointer's 0.5 s
     * window open.
     */
    public static void drawPointer(MonitorModule monitor, PoseStack pose, MultiBufferSource buffers, Terminal terminal) {
        if (!current() || !KeyboardCapture.matchesCC(monitor.id())) return;
        var matrix = new Matrix4f(RenderSystem.getProjectionMatrix())
                .mul(RenderSystem.getModelViewMatrix())
                .mul(pose.last().pose());
        if (!Float.isFinite(matrix.determinant()) || Math.abs(matrix.determinant()) < 1.0e-15f) return;
        if (session.projection.capture(matrix, terminal.getWidth() * 6, terminal.getHeight() * 9))
            session.surfaceAt = System.nanoTime();
    }
}
