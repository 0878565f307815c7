/*
 * Shows a dialog where the player picks a panel skin from a scrollable five-row list, types a
 * six-digit hex tint and chooses a scope, then sends all three to the server for the panel whose
 * position is stored in the tag. The constructor builds the ordered skin list and the starting
 * selection from a copy of the tag. Any change to the selection or the scroll offset calls
 * rebuildWidgets, which runs init again, so widget state that must survive lives in fields. Done
 * checks the tint first and sends and closes only when it is valid.
 */
package dev.ralvebex.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import moth.boxxed.panels.api.panel.PanelType;
import moth.boxxed.panels.api.panel.skin.ClientSkin;
import moth.boxxed.panels.api.panel.skin.PanelSkinsClientManager;
import moth.boxxed.panels.network.packet.SetPanelSkinPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CoolPanelPaintScreen extends Screen {
    /**
     * Size of the dialog in pixels; init centres it, and every widget and drawing offset is
     * relative to left and top.
     */
    private static final int W = 292;
    private static final int H = 194;
    /**
     * Number of skin rows visible at once; scroll moves a window of this many entries over skins.
     */
    private static final int ROWS = 5;
    /**
     * Added to the list unconditionally, labelled with the wood_original key and previewed with
     * the oak material texture.
     */
    private static final ResourceLocation ORIGINAL = PanelType.DEFAULT.defaultSkin;
    /**
     * Skins previewed from this mod's own material textures; when the tag offers them they lead
     * the list in this order.
     */
    private static final List<String> BUILTIN = List.of("gray_metal", "charcoal_ribs");
    private final CompoundTag data;
    private final List<ResourceLocation> skins = new ArrayList<>();
    private ResourceLocation selected;
    /**
     * Text of the colour box held outside the widget, so it survives rebuilds; it may be invalid
     * hex until apply checks it.
     */
    private String rgb;
    private EditBox color;
    private boolean all;
    /**
     * scroll is the index of the first visible skin; left and top are set in init.
     */
    private int scroll, left, top;

    public CoolPanelPaintScreen(CompoundTag data) {
        super(Component.translatable("gui.dashpanels_ultra.paint_title"));
        this.data = data.copy();
        // Keeps the low 24 bits and pads to six uppercase hex digits, e.g. a stored 255 becomes
        // "0000FF".
        rgb = String.format(Locale.ROOT, "%06X", data.getInt("color") & 0xFFFFFF);
        // The linked set drops duplicate ids but keeps the tag's order; ids that fail to parse are
        // skipped.
        LinkedHashSet<ResourceLocation> available = new LinkedHashSet<>();
        for (var tag : data.getList("skins", Tag.TAG_STRING)) {
            var id = ResourceLocation.tryParse(tag.getAsString());
            if (id != null) available.add(id);
        }
        // gray_metal первый, charcoal_ribs — сразу за ним (если они доступны).
        for (var path : BUILTIN) {
            var id = id(path);
            // remove is true only when the tag offered this skin, which both filters out absent
            // built-ins and stops addAll from listing them twice.
            if (available.remove(id)) skins.add(id);
        }
        skins.add(ORIGINAL);
        // Removing ORIGINAL from the set keeps it from appearing a second time when the rest are
        // appended.
        available.remove(ORIGINAL);
        // Legacy wood and enamel skins are hidden; all other available skins
        // follow the original one.
        available.removeAll(List.of(
                id("wood_dark"), id("wood_light"), id("wood_red"),
                id("olive_enamel"), id("cream_enamel")));
        skins.addAll(available);
        // An unparsable or unlisted stored skin falls back to ORIGINAL.
        selected = ResourceLocation.tryParse(data.getString("skin"));
        if (!skins.contains(selected)) selected = ORIGINAL;
        // Scrolls just far enough that the selection is the last visible row: selection at index 7
        // gives scroll 3, showing 3 to 7; any index below 5 gives 0.
        scroll = Math.max(0, skins.indexOf(selected) - ROWS + 1);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("dashpanels_ultra", path);
    }

    /**
     * Skins from other namespaces have no translation key here and show their raw id.
     */
    private Component name(ResourceLocation skin) {
        if (skin.equals(ORIGINAL)) return Component.translatable("skin.dashpanels_ultra.wood_original");
        if (skin.getNamespace().equals("dashpanels_ultra")) {
            return Component.translatable("skin.dashpanels_ultra." + skin.getPath());
        }
        return Component.literal(skin.toString());
    }

    private Component scope() {
        return Component.translatable("gui.dashpanels_ultra.paint_" + (all ? "connected" : "single"));
    }

    @Override protected void init() {
        left = (width - W) / 2;
        top = (height - H) / 2;
        // Only existing entries get a row; each row's callback selects its skin and rebuilds so
        // the highlight moves.
        for (int i = 0; i < ROWS && scroll + i < skins.size(); i++) {
            var skin = skins.get(scroll + i);
            addRenderableWidget(SettingsArt.material(left + 10, top + 29 + i * 21, 156,
                    name(skin), selected.equals(skin), () -> { selected = skin; rebuildWidgets(); }));
        }
        // Arrows appear only when entries are hidden above or below; with 8 skins and scroll 3
        // there is no down arrow.
        if (scroll > 0) addRenderableWidget(SettingsArt.scroll(left + 167, top + 29, true, () -> scroll(-1)));
        if (scroll + ROWS < skins.size()) addRenderableWidget(SettingsArt.scroll(left + 167, top + 124, false, () -> scroll(1)));
        color = addRenderableWidget(SettingsArt.input(left + 202, top + 120, 60, Component.literal("RGB")));
        color.setMaxLength(6);
        // rebuildWidgets creates a fresh box, so the text is restored from rgb.
        color.setValue(rgb);
        // Each edit resets the red error colour that apply sets.
        color.setResponder(value -> { rgb = value; color.setTextColor(SettingsArt.WHITE); });
        // Flips the scope and relabels the button in place, without a rebuild.
        addRenderableWidget(SettingsArt.selector(left + 74, top + 143, 208, scope(), b -> {
            all = !all;
            b.setMessage(scope());
        }));
        addRenderableWidget(SettingsArt.icon(left + 7, top + H - 24, 1, Component.translatable("gui.cancel"), this::onClose));
        addRenderableWidget(SettingsArt.icon(left + W - 25, top + H - 24, 0,
                Component.translatable("gui.done"), this::apply));
    }

    private boolean scroll(int amount) {
        // Clamps into 0..size-ROWS; with 8 skins at scroll 3, scrolling down gives clamp(4, 0, 3)
        // = 3, so it returns false and the event passes on.
        int next = Math.clamp(scroll + amount, 0, Math.max(0, skins.size() - ROWS));
        if (next == scroll) return false;
        scroll = next;
        rebuildWidgets();
        return true;
    }
    @Override public boolean mouseScrolled(double x, double y, double dx, double dy) {
        // The area spans the five 21-pixel rows and the arrow column; positive dy moves towards
        // earlier entries, and the event is consumed only if the offset changed.
        if (x >= left + 10 && x < left + 176 && y >= top + 29 && y < top + 134
                && dy != 0.0 && scroll(dy > 0 ? -1 : 1)) return true;
        return super.mouseScrolled(x, y, dx, dy);
    }

    /**
     * Anything other than exactly six hex digits yields -1; "FF8000" yields 16744448.
     */
    private int tint() { return rgb.matches("[0-9a-fA-F]{6}") ? Integer.parseInt(rgb, 16) : -1; }

    private void apply() {
        int value = tint();
        // Invalid text turns light red and the screen stays open without sending.
        if (value < 0) { color.setTextColor(0xFFFF7777); return; }
        PacketDistributor.sendToServer(new SetPanelSkinPacket(
                PanelType.DEFAULT, BlockPos.of(data.getLong("pos")),
                selected, Optional.of(value), all));
        onClose();
    }

    private static void sample(GuiGraphics g, ResourceLocation skin, int x, int y, int size, int tint) {
        // Tint is applied only when the skin has a client registry entry that reports itself
        // tintable.
        ClientSkin nativeSkin = PanelSkinsClientManager.MAP.get(skin);
        boolean applyTint = nativeSkin != null && nativeSkin.tintable().orElse(false);
        // ORIGINAL and the built-ins draw a 16×16 material texture; other skins with a registry
        // entry go through SkinSurfaceRenderer, and skins with neither draw nothing.
        if (skin.equals(ORIGINAL)
                || (skin.getNamespace().equals("dashpanels_ultra") && BUILTIN.contains(skin.getPath()))) {
            var tex = id("textures/gui/settings/materials/" + (skin.equals(ORIGINAL) ? "oak" : skin.getPath()) + ".png");
            // Splits the 24-bit tint into channel factors, e.g. 0xFF8000 gives 1.0, about 0.5 and
            // 0.0.
            if (applyTint) g.setColor((tint >> 16 & 255) / 255f, (tint >> 8 & 255) / 255f, (tint & 255) / 255f, 1);
            try {
                g.blit(tex, x, y, size, size, 0f, 0f, 16, 16, 16, 16);
            } finally {
                // Restored in finally so later draws are not tinted even if blit throws.
                if (applyTint) g.setColor(1, 1, 1, 1);
            }
        } else if (nativeSkin != null) {
            // Non-tintable skins receive white instead of the typed tint.
            SkinSurfaceRenderer.preview(g, nativeSkin, x, y, size, applyTint ? tint : 0xFFFFFF);
        }
    }

    @Override public void render(GuiGraphics g, int mx, int my, float partial) {
        // renderBackground is empty, so the dimming is drawn here.
        g.fill(0, 0, width, height, 0x88000000);
        SettingsArt.frame(g, "cool_panel_paint", left, top, W, H);
        SettingsArt.label(g, title, left + 11, top + 8, W - 22, SettingsArt.WHITE);
        g.drawCenteredString(font, Component.translatable("gui.dashpanels_ultra.paint_sample"),
                left + 230, top + 36, SettingsArt.WHITE);
        int tint = tint();
        // Invalid text previews as white while the player is still typing.
        int preview = tint < 0 ? 0xFFFFFF : tint;
        sample(g, selected, left + 206, top + 52, 48, preview);
        g.fill(left + 266, top + 120, left + 282, top + 138, 0xFF282D30);
        // Forces full alpha onto the 24-bit preview colour for the swatch.
        g.fill(left + 268, top + 122, left + 280, top + 136, 0xFF000000 | preview);
        g.drawString(font, "RGB", left + 178, top + 126, SettingsArt.WHITE, false);
        SettingsArt.label(g, Component.translatable("gui.dashpanels_ultra.paint_scope"), left + 10, top + 149, 62, SettingsArt.WHITE);
        SettingsArt.field(g, color);
        SettingsArt.footer(g, left, top, W, H);
        super.render(g, mx, my, partial);
        // Drawn after super.render so the 16-pixel thumbnails sit on top of the row buttons, 2
        // pixels inside each.
        for (int i = 0; i < ROWS && scroll + i < skins.size(); i++) {
            // Thumbnails use white, so the list shows skins untinted.
            sample(g, skins.get(scroll + i), left + 12, top + 31 + i * 21, 16, 0xFFFFFF);
        }
    }
    @Override public void renderBackground(GuiGraphics g, int x, int y, float partial) {}
    @Override public boolean isPauseScreen() { return false; }
}
