/*
 * A modal dialog for editing a module's name, which sends the rename to the server and waits for
 * the reply. The text field copies each edit into draft, so typed text survives a re-run of init.
 * submit builds an NBT tag holding op, controller, panel, and the old and new names, then sets
 * pending. result takes the reply tag: on success it passes the data to the parent and returns
 * there, otherwise it shows the error line. Cancel closes back to the parent without sending
 * anything.
 */
package dev.ralvebex.client;

import dev.ralvebex.i18n.UiText;
import dev.ralvebex.network.UltraMessage;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class ModuleRenameScreen extends Screen {
    private final ControlConfigScreen parent;
    private final UUID controller;
    private final UUID panel;
    private final String oldName;
    private EditBox name;
    private String error = "";
    private String draft;
    /**
     * Set from sending until result is called, so repeated Enter presses send only one rename
     * request.
     */
    private boolean pending;

    public ModuleRenameScreen(ControlConfigScreen parent, UUID controller, UUID panel, String name) {
        super(UiText.component("Название модуля"));
        this.parent = parent;
        this.controller = controller;
        this.panel = panel;
        this.oldName = name;
        this.draft = name;
    }

    @Override
    protected void init() {
        // Centres the fixed-size dialog, e.g. a width of 427 gives x = (427 - 262) / 2 = 82.
        int x = (width - W) / 2;
        int y = (height - H) / 2;
        name = SettingsArt.input(x + 30, y + 28, 220, UiText.component("Название"));
        name.setMaxLength(64);
        name.setValue(draft);
        name.setResponder(value -> draft = value);
        addRenderableWidget(name);
        setInitialFocus(name);
        addRenderableWidget(SettingsArt.icon(x + 7, y + H - 24, 1, Component.translatable("gui.cancel"), this::onClose));
        addRenderableWidget(SettingsArt.icon(x + W - 25, y + H - 24, 0, Component.translatable("gui.done"), this::submit));
    }

    private void submit() {
        if (pending) return;
        CompoundTag tag = new CompoundTag();
        tag.putString("op", "rename");
        tag.putUUID("controller", controller);
        tag.putUUID("panel", panel);
        tag.putString("old", oldName);
        // The new name is sent as typed, and any rejection comes back through result as an error.
        tag.putString("new", name.getValue());
        UltraMessage.toServer(tag);
        pending = true;
    }

    public void result(CompoundTag data) {
        // Cleared before checking the outcome, so the user can submit again after a failure.
        pending = false;
        if (data.getBoolean("success")) {
            parent.renamed(data);
            minecraft.setScreen(parent);
        } else {
            error = UiText.text(data.getString("error"));
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Enter and keypad Enter confirm the rename
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) { submit(); return true; }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float tick) {
        int x = (width - W) / 2;
        int y = (height - H) / 2;
        // renderBackground is empty, so this translucent black fill is the only dimming behind the
        // dialog.
        g.fill(0, 0, width, height, 0x88000000);
        SettingsArt.frame(g, "module_rename", x, y, W, H);
        SettingsArt.label(g, title, x + 11, y + 8, W - 22, SettingsArt.WHITE);
        SettingsArt.sprite(g, x + 11, y + 33, 64, 0, 11, 11);
        SettingsArt.field(g, name);
        SettingsArt.footer(g, x, y, W, H);
        if (!error.isEmpty()) SettingsArt.label(g, Component.literal(error), x + 10, y + 50, W - 20, 0xFFFFB5AA);
        super.render(g, mouseX, mouseY, tick);
    }

    @Override
    public void renderBackground(GuiGraphics g, int x, int y, float tick) {}

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() { minecraft.setScreen(parent); }

    private static final int W = 262;
    private static final int H = 87;
}
