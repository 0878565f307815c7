/*
 * Edits a steering wheel's speed, and in its standalone form also its model, then sends the result
 * to the server as a wheel_save message. With a parent screen it draws a compact dialog over that
 * parent and returns to it when closed. Without one it shows a larger panel with a model toggle
 * and closes normally. Edits go to a copy of the given tag, and a valid save also writes the new
 * speed into the tag the parent passed in.
 */
package dev.ralvebex.client;

import dev.ralvebex.i18n.UiText;
import dev.ralvebex.module.SteeringWheelModule;
import dev.ralvebex.network.UltraMessage;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public final class WheelSettingsScreen extends Screen {
    private Screen parent;
    /**
     * The caller's tag itself, not a copy; set only by the two-argument constructor and updated on
     * save so the parent sees the new speed.
     */
    private CompoundTag original;
    /**
     * Working copy taken in the constructor; save copies it again before adding the message
     * fields.
     */
    private final CompoundTag data;
    private EditBox speed;
    /**
     * Empty means no error; set by a failed save and shown by render.
     */
    private String error = "";
    private int model;

    /**
     * The stored model is clamped into 0 or 1, e.g. 3 becomes 1 and -1 becomes 0.
     */
    public WheelSettingsScreen(CompoundTag data) { super(Component.translatable("gui.dashpanels_ultra.wheel_settings")); this.data = data.copy(); model = Math.clamp(data.getInt("model"), 0, 1); }
    public WheelSettingsScreen(CompoundTag data, Screen parent) { this(data); this.parent = parent; original = data; }

    @Override protected void init() {
        // Compact layout for the parent case, centered on a 164 by 82 frame; it has no model
        // control.
        if (parent != null) {
            int x = width / 2 - 82, y = height / 2 - 41;
            speed = addRenderableWidget(SettingsArt.input(x + 12, y + 29, 118, Component.translatable("gui.dashpanels_ultra.wheel_speed")));
            // The length limit is set before the value, so a longer Float.toString text is cut to
            // 8 characters.
            speed.setMaxLength(8); speed.setValue(Float.toString(data.getFloat("speed")));
            // The arrows step the field up or down by 0.1 through ValueArrowButton.step.
            addRenderableWidget(SettingsArt.step(x + 135, y + 29, true, () -> ValueArrowButton.step(speed, .1f, .1f, 4f)));
            addRenderableWidget(SettingsArt.step(x + 135, y + 39, false, () -> ValueArrowButton.step(speed, -.1f, .1f, 4f)));
            addRenderableWidget(SettingsArt.icon(x + 8, y + 58, 1, Component.translatable("gui.cancel"), this::onClose));
            addRenderableWidget(SettingsArt.icon(x + 138, y + 58, 0, Component.translatable("gui.done"), this::save));
            setInitialFocus(speed); return;
        }
        int x = width / 2 - 130, y = height / 2 - 70;
        speed = addRenderableWidget(new EditBox(font, x + 146, y + 35, 84, 20, Component.translatable("gui.dashpanels_ultra.wheel_speed")));
        addRenderableWidget(new ValueArrowButton(x + 240, y + 35, true, () -> ValueArrowButton.step(speed, .1f, .1f, 4f)));
        addRenderableWidget(new ValueArrowButton(x + 240, y + 46, false, () -> ValueArrowButton.step(speed, -.1f, .1f, 4f)));
        speed.setMaxLength(8); speed.setValue(Float.toString(data.getFloat("speed")));
        addRenderableWidget(new GrayButton(x + 12, y + 113, 112, 20, UiText.component("Назад"), button -> onClose()));
        addRenderableWidget(new GrayButton(x + 136, y + 113, 112, 20, UiText.component("Сохранить"), button -> save()));
        addRenderableWidget(new GrayButton(x + 12, y + 67, 236, 20, modelName(), button -> {
            // Flips between 0 and 1 and relabels the button at once; nothing is sent until save
            // runs.
            model = 1 - model;
            button.setMessage(modelName());
        }));
        setInitialFocus(speed);
    }

    private Component modelName() {
        return Component.translatable(model == 1 ? "gui.dashpanels_ultra.wheel_big" : "gui.dashpanels_ultra.wheel_small");
    }

    private void save() {
        float value;
        try {
            // Accepts a comma as the decimal point and ignores surrounding spaces, e.g. " 1,5 "
            // parses as 1.5.
            value = Float.parseFloat(speed.getValue().strip().replace(',', '.'));
            // An out-of-range value goes to the same catch as unparsable text, so both show one
            // error and keep the screen open.
            if (!SteeringWheelModule.validSpeed(value)) throw new NumberFormatException();
        } catch (NumberFormatException ex) {
            error = Component.translatable("gui.dashpanels_ultra.wheel_speed_error").getString();
            return;
        }
        // The message carries every field of the working copy, with op, speed and, when
        // standalone, model added on top.
        CompoundTag tag = data.copy();
        tag.putString("op", "wheel_save");
        tag.putFloat("speed", value);
        if (parent == null) tag.putInt("model", model);
        else {
            // The overlay has no model control, so the model is left out and only the parent's speed is updated.
            tag.remove("model");
            original.putFloat("speed", value);
        }
        UltraMessage.toServer(tag);
        onClose();
    }

    @Override public void render(GuiGraphics g, int mx, int my, float partial) {
        if (parent != null) {
            // The parent is drawn first with the mouse at -1, -1 so none of its widgets show
            // hover, then dimmed beneath this dialog.
            parent.render(g, -1, -1, partial);
            g.fill(0, 0, width, height, 0x99000000);
            int x = width / 2 - 82, y = height / 2 - 41;
            UltraTheme.frame(g, x, y, 164, 82);
            SettingsArt.label(g, Component.translatable("gui.dashpanels_ultra.wheel_speed"), x + 10, y + 9, 144, SettingsArt.WHITE);
            SettingsArt.field(g, speed);
            SettingsArt.footer(g, x, y, 164, 82);
            if (!error.isEmpty()) SettingsArt.label(g, Component.literal(error), x + 10, y + 46, 144, 0xffffaaaa);
            // Widgets are drawn last so they sit above the frame and labels.
            super.render(g, mx, my, partial);
            return;
        }
        int x = width / 2 - 130, y = height / 2 - 70;
        // Standalone layout on a 260 by 140 frame with a lighter tint than the compact form.
        g.fill(0, 0, width, height, 0x88000000);
        UltraTheme.frame(g, x, y, 260, 140);
        g.drawString(font, title, x + 12, y + 10, 0xfff0f0f0, false);
        g.drawString(font, Component.translatable("gui.dashpanels_ultra.wheel_speed"), x + 12, y + 41, 0xfff0ead7, false);
        if (!error.isEmpty()) g.drawString(font, error, x + 12, y + 91, 0xffffaaaa, false);
        super.render(g, mx, my, partial);
    }
    @Override public void onClose() {
        // Returns to the parent instead of closing to the game, so a canceled edit leaves the
        // parent open.
        if (parent != null) minecraft.setScreen(parent);
        else super.onClose();
    }
    /**
     * Empty so the default background does not cover the tint and the parent that render draws
     * itself.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float partial) {}
    @Override public boolean isPauseScreen() { return false; }
}
