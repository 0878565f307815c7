/*
 * Settings screen for a gear lever that edits the gearbox type and gear count held in a copy of
 * the given tag. On save it sends that copy to the server, tagged with the gear_lever_save
 * operation. When the tag's bound flag is set, the type, minus, plus and save buttons are
 * disabled, so the screen only shows the values and a note about the binding.
 */
package dev.ralvebex.client;

import dev.ralvebex.gear.GearLayout;
import dev.ralvebex.gear.GearboxType;
import dev.ralvebex.i18n.UiText;
import dev.ralvebex.network.UltraMessage;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public final class GearLeverSettingsScreen extends Screen {
    private final CompoundTag data;
    private int count;
    private GearboxType type;

    public GearLeverSettingsScreen(CompoundTag data) {
        super(Component.translatable("item.dashpanels_ultra.gear_lever"));
        // Works on a copy, so the caller's tag is changed neither by edits nor by the op field
        // added on save.
        this.data = data.copy();
        count = GearLayout.count(data.getInt("gear_count"));
        type = GearboxType.read(data.getString("gearbox_type"));
    }

    @Override
    protected void init() {
        // The panel is at most 280 by 184 and keeps an 8-pixel margin on small windows. render
        // repeats this arithmetic, so both must change together.
        int w = Math.min(280, width - 16), h = Math.min(184, height - 16), x = (width - w) / 2, y = (height - h) / 2;
        boolean editable = !data.getBoolean("bound");
        var typeButton = addRenderableWidget(new GrayButton(x + 12, y + 38, w - 24, 20, type.label(), btn -> { type = type.next(); btn.setMessage(type.label()); }));
        typeButton.active = editable;
        // The minus and plus buttons keep the count within 3 to 12. The value itself is drawn only
        // by render, at y + 76 between the two buttons.
        var minus = addRenderableWidget(new GrayButton(x + 12, y + 70, 24, 20, Component.literal("−"), btn -> count = Math.max(3, count - 1)));
        minus.active = editable;
        var plus = addRenderableWidget(new GrayButton(x + w - 36, y + 70, 24, 20, Component.literal("+"), btn -> count = Math.min(12, count + 1)));
        plus.active = editable;
        addRenderableWidget(new GrayButton(x + 12, y + h - 27, 90, 20, UiText.component("Назад"), btn -> onClose()));
        var save = addRenderableWidget(new GrayButton(x + w - 112, y + h - 27, 100, 20, UiText.component("Сохранить"), btn -> {
            // Copying again keeps every field of the opened tag, so the server receives the
            // original fields together with the new count and type.
            var tag = data.copy();
            tag.putString("op", "gear_lever_save");
            tag.putInt("gear_count", count);
            tag.putString("gearbox_type", type.id());
            UltraMessage.toServer(tag);
            onClose();
        }));
        save.active = editable;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float t) {
        int w = Math.min(280, width - 16), h = Math.min(184, height - 16), x = (width - w) / 2, y = (height - h) / 2;
        // Dims the whole screen here, because renderBackground is overridden to draw nothing.
        g.fill(0, 0, width, height, 0x991b1d1f);
        UltraTheme.frame(g, x, y, w, h);
        g.drawString(font, title, x + 12, y + 9, 0xffffffff, false);
        g.drawCenteredString(font, Component.translatable("gui.dashpanels_ultra.gear_count", count), width / 2, y + 76, 0xffffffff);
        g.drawWordWrap(font, Component.translatable(data.getBoolean("bound") ? "gui.dashpanels_ultra.selector_bound" : "gui.dashpanels_ultra.selector_cable"),
                x + 12, y + 108, w - 24, 0xfff0f0f0);
        super.render(g, mx, my, t);
    }

    /**
     * Left empty so the default background is not drawn over the custom dim fill. isPauseScreen
     * returning false keeps the game running while the screen is open.
     */
    @Override public void renderBackground(GuiGraphics g, int x, int y, float t) {}
    @Override public boolean isPauseScreen() { return false; }
}
