/*
 * Lets the player edit key bindings for the module actions of one controller, starting from rows
 * in an NBT tag and sending the edited rows back to the server on save. replaceRows copies and
 * sorts the rows, then groups them into one card per module. selectedModule and selectedAction
 * pick a single row through group() and actionIndex(). Every change rebuilds the widgets through
 * init(), which clamps the selection and scroll first. While capture holds a row index, key, click
 * and wheel input goes to assign instead of the normal handlers.
 */
package dev.ralvebex.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.ralvebex.control.InputCode;
import dev.ralvebex.i18n.UiText;
import dev.ralvebex.mixin.ModuleConfigScreenAccess;
import dev.ralvebex.module.PedalMode;
import dev.ralvebex.network.UltraMessage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import moth.boxxed.panels.api.module.config.gui.ModuleConfigScreen;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

public final class ControlConfigScreen extends Screen {
    private static final int[][] GLYPHS = {{2, 232, 9, 24}, {13, 232, 9, 24}, {25, 232, 7, 24}, {34, 232, 11, 24}, {51, 233, 12, 10}, {51, 243, 12, 12}, {64, 228, 14, 28}, {78, 232, 17, 24}, {95, 232, 20, 24}, {115, 232, 31, 24}, {146, 232, 14, 24}, {160, 232, 11, 24}, {171, 232, 13, 24}, {184, 232, 23, 24}, {210, 232, 10, 24}};
    private final Screen parent;
    /**
     * Name of the module whose config screen opened this one. renamed() keeps it current so
     * onClose can look the module up again by name.
     */
    private String parentModule;
    private final UUID controller;

    /**
     * One card per module. indices point into rows. offset and height are running layout totals
     * built in replaceRows.
     */
    private record Group(UUID panel, String name, String item, List<Integer> indices, int offset, int height) {}

    private final List<CompoundTag> rows = new ArrayList<>();
    private final List<Group> groups = new ArrayList<>();
    /**
     * Maps a row index to its vertical position within the scrollable content.
     */
    private final Map<Integer, Integer> rowOffsets = new HashMap<>();
    private final Map<Integer, Button> bindingButtons = new HashMap<>();
    private final Map<Integer, Button> pinButtons = new HashMap<>();
    private final List<Button> cardButtons = new ArrayList<>();
    private final List<Button> footerButtons = new ArrayList<>();
    /**
     * capture is -1 when no row is waiting for input; otherwise it is the index in rows that the
     * next key, click or wheel will bind.
     */
    private int scroll, capture = -1, contentHeight;
    private int selectedModule, selectedAction;
    /**
     * These are static, so a copied key survives into later instances of the screen. The copied
     * flag tells a copied 0 (unbound) apart from nothing copied yet.
     */
    private static int copiedKey;
    private static boolean copied;
    private int listTop = 48, left, top, panelWidth, panelHeight;
    private int right() { return left + panelWidth; }

    public ControlConfigScreen(CompoundTag data) { this(data, null); }
    public ControlConfigScreen(CompoundTag data, Screen parent) {
        super(UiText.component("Управление модулями"));
        this.parent = parent;
        controller = data.getUUID("controller");
        // Remembered only when opened from a module config screen, so that closing can return to
        // that module.
        if (parent instanceof ModuleConfigScreen screen) parentModule = ((ModuleConfigScreenAccess) screen).ultra$module().getName();
        replaceRows(data);
        // Фокусируемся на модуле, переданном через focus_panel/focus_module.
        if (data.hasUUID("focus_panel")) for (int i = 0; i < groups.size(); i++) {
            Group group = groups.get(i);
            // The scroll is clamped to the last full page: with 5 groups, 3 shown and a match at
            // 4, scroll becomes clamp(4, 0, 2) = 2. The return stops at the first match.
            if (group.panel.equals(data.getUUID("focus_panel")) && group.name.equals(data.getString("focus_module"))) { selectedModule = i; scroll = Math.clamp(i, 0, Math.max(0, groups.size() - shown())); return; }
        }
    }

    private void replaceRows(CompoundTag data) {
        rows.clear();
        // Each entry is copied, so edits here leave the incoming tag untouched until save sends
        // new copies.
        data.getList("rows", Tag.TAG_COMPOUND).forEach(tag -> rows.add(((CompoundTag) tag).copy()));
        // The sort key is name, then panel UUID, then action, so rows of the same panel and module
        // sit next to each other. The LinkedHashMap below keeps the groups in that sorted order.
        rows.sort(Comparator.comparing(r -> r.getString("name") + r.getUUID("panel") + r.getString("action")));
        groups.clear(); rowOffsets.clear(); contentHeight = 0;
        var byModule = new LinkedHashMap<String, List<Integer>>();
        for (int i = 0; i < rows.size(); i++) { var row = rows.get(i); byModule.computeIfAbsent(row.getUUID("panel") + "/" + row.getString("name"), k -> new ArrayList<>()).add(i); }
        for (var indices : byModule.values()) {
            var row = rows.get(indices.getFirst());
            // The header is 36, each action adds 24, plus 6 of padding. Two actions give 36 + 48 +
            // 6 = 90, and the next card starts 100 lower because of the 10 gap.
            int cardHeight = 36 + indices.size() * 24 + 6;
            groups.add(new Group(row.getUUID("panel"), row.getString("name"), row.getString("item"), indices, contentHeight, cardHeight));
            // Each action row sits below the header at 24-pixel steps: the second row of a card at
            // offset 100 lands at 100 + 36 + 24 = 160.
            for (int i = 0; i < indices.size(); i++) rowOffsets.put(indices.get(i), contentHeight + 36 + i * 24);
            contentHeight += cardHeight + 10;
        }
    }

    /**
     * 0 means unbound. Mouse codes are counted from MOUSE_BASE, and buttons past the third are
     * numbered from 1, so MOUSE_BASE + 3 shows as button 4. Codes at or above SCROLL_UP are wheel
     * directions. Anything else is named as a keyboard keysym.
     */
    private String key(CompoundTag row) { int code = row.getInt("key"); if (code == 0) return "—"; if (InputCode.mouseButton(code)) { return switch (code - InputCode.MOUSE_BASE) { case 0 -> UiText.text("ЛКМ"); case 1 -> UiText.text("ПКМ"); case 2 -> UiText.text("Средняя"); default -> UiText.text("Мышь ") + (code - InputCode.MOUSE_BASE + 1); }; } if (code >= InputCode.SCROLL_UP) { return switch (code) { case InputCode.SCROLL_UP -> UiText.text("Колесо ↑"); case InputCode.SCROLL_DOWN -> UiText.text("Колесо ↓"); case InputCode.SCROLL_LEFT -> UiText.text("Колесо ←"); case InputCode.SCROLL_RIGHT -> UiText.text("Колесо →"); default -> "—"; }; } return InputConstants.Type.KEYSYM.getOrCreate(code).getDisplayName().getString(); }

    /**
     * Ignored when nothing is being captured or the code fails InputCode.valid. Code 0 always
     * passes and clears the binding. Any other row of the same panel and module that holds the
     * same code loses it, so one key triggers one action per module; other modules may share it.
     */
    private void assign(int code) {
        if (capture < 0 || (code != 0 && !InputCode.valid(code))) return;
        var selected = rows.get(capture);
        if (code != 0) for (var row : rows) {
            if (row != selected && row.getUUID("panel").equals(selected.getUUID("panel")) && row.getString("name").equals(selected.getString("name")) && row.getInt("key") == code) row.remove("key");
        }
        selected.putInt("key", code); capture = -1; init();
    }
    public boolean waitingForInput() { return capture >= 0; }

    private int bottom() { return top + panelHeight - 38; }
    private int shown() { return 3; }
    /**
     * Clamps rather than trusting selectedModule, and returns null only when there are no groups.
     */
    private Group group() { return groups.isEmpty() ? null : groups.get(Math.clamp(selectedModule, 0, groups.size() - 1)); }
    /**
     * Returns an index into rows, not into the group, or -1 when there are no modules.
     */
    private int actionIndex() { var g = group(); return g == null ? -1 : g.indices.get(Math.clamp(selectedAction, 0, g.indices.size() - 1)); }
    private Component tip(String id) { return Component.translatable("gui.dashpanels_ultra.toolbar_" + id); }
    /**
     * Resets the action and scrolls so the chosen module is at the top of the list, except near
     * the end where the last full page is kept.
     */
    private void moduleStep(int d) { selectedModule = Math.clamp(selectedModule + d, 0, Math.max(0, groups.size() - 1)); selectedAction = 0; scroll = Math.clamp(selectedModule, 0, Math.max(0, groups.size() - shown())); capture = -1; init(); }
    /**
     * Wraps around with floorMod: with 3 actions, stepping back from 0 gives 2.
     */
    private void actionStep(int d) { var g = group(); if (g == null) return; selectedAction = Math.floorMod(selectedAction + d, g.indices.size()); capture = -1; init(); }
    /**
     * Rows with an empty action cannot be bound.
     */
    private void captureAction() { int i = actionIndex(); if (i < 0 || rows.get(i).getString("action").isEmpty()) return; capture = i; init(); }
    private void clearAction() { int i = actionIndex(); if (i >= 0) { rows.get(i).remove("key"); capture = -1; init(); } }
    // На HUD можно закрепить не больше трёх модулей; открепление разрешено всегда.
    private void pinModule() { var g = group(); if (g == null) return; var row = g.indices.stream().map(rows::get).filter(v -> v.getBoolean("can_pin")).findFirst().orElse(null); if (row == null || row.getBoolean("pinned") || rows.stream().filter(v -> v.getBoolean("pinned")).count() < 3) { if (row != null) { row.putBoolean("pinned", !row.getBoolean("pinned")); init(); } } }

    private static final ResourceLocation ART = ResourceLocation.fromNamespaceAndPath("dashpanels_ultra", "textures/gui/control_panel.png");
    /**
     * Draws a dark border, the fill colour, a light line along the top and a dark line along the
     * bottom.
     */
    private void box(GuiGraphics g, int x, int y, int w, int h, int color) { g.fill(x, y, x + w, y + h, 0xFF252A31); g.fill(x + 1, y + 1, x + w - 1, y + h - 1, color); g.fill(x + 1, y + 1, x + w - 1, y + 2, 0xFFC8CCCE); g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, 0xFF41474C); }
    /**
     * x and y are relative to the panel origin. The five ids in the switch draw a 16x16 icon from
     * an 80x16 strip at icon * 16; every other id draws the u, v, iw, ih region of the 256x256 ART
     * texture, centred.
     */
    private Button artButton(int x, int y, int w, int h, int u, int v, int iw, int ih, String id, Runnable action, boolean enabled) { AtlasButton button = new AtlasButton(left + x, top + y, w, h, tip(id), b -> action.run()) {
        @Override protected void renderWidget(GuiGraphics g, int mx, int my, float partial) { ControlConfigScreen.this.box(g, getX(), getY(), getWidth(), getHeight(), active ? 0xFF747C80 : 0xFF535B60); int icon = switch (id) { case "clear" -> 0; case "copy" -> 1; case "paste" -> 2; case "hud" -> 3; case "rename" -> 4; default -> -1; }; if (icon >= 0) g.blit(ResourceLocation.fromNamespaceAndPath("dashpanels_ultra", "textures/gui/control_icons.png"), getX() + (getWidth() - 16) / 2, getY() + (getHeight() - 16) / 2, icon * 16, 0, 16, 16, 80, 16); else g.blit(ART, getX() + (getWidth() - iw) / 2, getY() + (getHeight() - ih) / 2, u, v, iw, ih, 256, 256); super.renderWidget(g, mx, my, partial); } }; button.active = enabled; return addRenderableWidget(button); }

    @Override protected void init() {
        // The panel has a fixed 280x194 size centred on screen. The maps and lists are cleared
        // together with the widgets so they never hold buttons from an earlier build. Clamping
        // happens here before group() or actionIndex() is used below.
        panelWidth = 280; panelHeight = 194; left = (width - panelWidth) / 2; top = (height - panelHeight) / 2; listTop = top + 49; clearWidgets(); bindingButtons.clear(); pinButtons.clear(); cardButtons.clear(); footerButtons.clear(); selectedModule = Math.clamp(selectedModule, 0, Math.max(0, groups.size() - 1)); scroll = Math.clamp(scroll, 0, Math.max(0, groups.size() - shown())); var selected = group(); if (selected != null) selectedAction = Math.clamp(selectedAction, 0, selected.indices.size() - 1);
        // At most shown() module buttons, 32 pixels apart, starting at the scroll position.
        for (int n = scroll; n < Math.min(groups.size(), scroll + shown()); n++) { int index = n; var row = groups.get(n); addRenderableWidget(new AtlasButton(left + 10, listTop + (n - scroll) * 32, 97, 27, Component.literal(row.name), b -> { selectedModule = index; selectedAction = 0; capture = -1; init(); })); }
        if (scroll > 0) addRenderableWidget(new AtlasButton(left + 96, top + 32, 12, 12, tip("scroll_up"), b -> { scroll--; init(); }));
        if (scroll + shown() < groups.size()) addRenderableWidget(new AtlasButton(left + 96, top + 142, 12, 12, tip("scroll_down"), b -> { scroll++; init(); }));
        // rows.get(index) is reached only when has is true, because && stops first; otherwise
        // index would be -1.
        boolean has = selected != null; int index = actionIndex(); boolean bind = has && !rows.get(index).getString("action").isEmpty();
        // The rename screen gets this screen as its parent, so it can come back here.
        artButton(246, 31, 22, 22, 210, 232, 10, 24, "rename", () -> { var g = group(); minecraft.setScreen(new ModuleRenameScreen(this, controller, g.panel, g.name)); }, has);
        // Enabled only when some row of the module can be pinned.
        Button pin = artButton(124, 52, 20, 20, 95, 239, 20, 16, "hud", this::pinModule, has && selected.indices.stream().anyMatch(i -> rows.get(i).getBoolean("can_pin"))); if (has) pinButtons.put(index, pin);
        // Настройки колеса открываются отдельным экраном.
        if (has && rows.get(index).contains("wheel_settings", Tag.TAG_COMPOUND)) { var wheelSettings = rows.get(index).getCompound("wheel_settings");
            // Opens the wheel settings with this screen as the place to return to.
            var speed = Component.translatable("gui.dashpanels_ultra.compact_wheel_speed"); addRenderableWidget(new GrayButton(left + 194, top + 74, 73, 14, speed, b -> minecraft.setScreen(new WheelSettingsScreen(wheelSettings, this)))); }
        if (has) driveModeButton(selected, rows.get(index));
        artButton(124, 90, 18, 19, 64, 236, 14, 17, "previous_action", () -> actionStep(-1), has && selected.indices.size() > 1);
        artButton(249, 90, 18, 19, 78, 239, 17, 16, "next_action", () -> actionStep(1), has && selected.indices.size() > 1);
        var key = addRenderableWidget(new AtlasButton(left + 124, top + 126, 75, 22, tip("bind"), b -> captureAction())); key.active = bind; if (has) bindingButtons.put(index, key);
        artButton(202, 126, 22, 22, 51, 244, 12, 11, "clear", this::clearAction, bind);
        // Calls init so the paste button, which depends on copied, becomes enabled.
        artButton(226, 126, 22, 22, 160, 240, 11, 15, "copy", () -> { copiedKey = rows.get(actionIndex()).getInt("key"); copied = true; init(); }, bind);
        // Paste goes through assign, so it removes the same duplicates as a normal capture;
        // pasting a copied 0 clears the key.
        artButton(250, 126, 22, 22, 171, 240, 13, 15, "paste", () -> { capture = actionIndex(); assign(copiedKey); }, bind && copied);
        // Sends the rows to the server before leaving.
        artButton(248, 164, 20, 20, 214, 197, 18, 18, "save", () -> { save(); onClose(); }, true);
    }

    /**
     * Кнопка переключает роль педали либо режим газ/тормоз сразу у всех действий выбранного модуля.
     */
    private void driveModeButton(Group selected, CompoundTag row) {
        // When pedal_role is present it wins, and track_throttle_brake is then ignored. Rows with
        // neither get no button.
        boolean pedal = row.contains("pedal_role", Tag.TAG_STRING);
        if (!pedal && !row.contains("track_throttle_brake", Tag.TAG_BYTE)) return;
        var role = PedalMode.read(row.getString("pedal_role"));
        boolean track = row.getBoolean("track_throttle_brake");
        // The next role or the toggled flag comes from the shown row and is written to every row
        // of the module. Roles cycle by ordinal and wrap to the first. role_dirty marks each
        // edited row.
        var title = Component.translatable(pedal ? "gui.dashpanels_ultra.role_" + role.name().toLowerCase(java.util.Locale.ROOT) : track ? "gui.dashpanels_ultra.track_throttle_brake" : "gui.dashpanels_ultra.track_normal"); GrayButton button = addRenderableWidget(new GrayButton(left + 182, top + 73, 85, 15, title, b -> { capture = -1; for (int index : selected.indices) { var edit = rows.get(index); if (pedal) { var roles = PedalMode.values(); edit.putString("pedal_role", roles[(role.ordinal() + 1) % roles.length].name()); } else edit.putBoolean("track_throttle_brake", !track); edit.putBoolean("role_dirty", true); } init(); })); button.setTooltip(Tooltip.create(Component.translatable(pedal ? "gui.dashpanels_ultra.pedal_role_tip" : "gui.dashpanels_ultra.track_role_tip")));
    }

    /**
     * Sends the whole row list as copies, tagged with op save and the controller UUID.
     */
    private void save() { var data = new CompoundTag(); data.putString("op", "save"); data.putUUID("controller", controller); var list = new net.minecraft.nbt.ListTag(); rows.forEach(row -> list.add(row.copy())); data.put("rows", list); UltraMessage.toServer(data); }

    /**
     * parentModule changes only if the renamed module is the one this screen came from. The
     * selection indices are kept and are clamped on the next init.
     */
    public void renamed(CompoundTag data) {
        if (Objects.equals(parentModule, data.getString("old"))) parentModule = data.getString("new");
        replaceRows(data); capture = -1;
    }
    /**
     * While capturing, Escape cancels instead of being bound. Every other key goes to assign; an
     * invalid code leaves capture active. The event is consumed either way.
     */
    @Override public boolean keyPressed(int key, int scan, int modifiers) { if (capture >= 0) { if (key == InputConstants.KEY_ESCAPE) { capture = -1; init(); } else assign(key); return true; } return super.keyPressed(key, scan, modifiers); }
    /**
     * While capturing, a click is bound as a mouse code and consumed, so it does not press the
     * button under the cursor.
     */
    @Override public boolean mouseClicked(double x, double y, int button) { if (capture >= 0) { assign(InputCode.mouse(button)); return true; } return super.mouseClicked(x, y, button); }
    /**
     * With a zero vertical delta the event goes to the base class. Over the action area, wheel up
     * selects the previous action. Elsewhere the list moves one step per event whatever the delta
     * (2.5 gives -1) and is clamped by init.
     */
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) { if (capture >= 0) { assign(InputCode.scroll(horizontal, vertical)); return true; } if (vertical == 0) return super.mouseScrolled(x, y, horizontal, vertical); if (x >= left + 120 && y >= top + 79 && y < top + 112) actionStep(vertical > 0 ? -1 : 1); else { scroll -= Integer.signum((int) Math.signum(vertical)); capture = -1; init(); } return true; }

    /**
     * Text is cut to the given width, and x and y are relative to the panel.
     */
    private void label(GuiGraphics g, String text, int x, int y, int width, int color) { g.drawString(font, font.plainSubstrByWidth(text, width), left + x, top + y, color, false); }
    /**
     * The frame and labels are drawn by hand; super.render comes last so the widgets are drawn on
     * top.
     */
    @Override public void render(GuiGraphics g, int mx, int my, float tick) { g.fill(0,0,width,height,0x88171B20); box(g,left,top,280,194,0xFF3A4049); g.renderOutline(left+2,top+2,276,190,0xFF92999F); g.fill(left+5,top+5,left+275,top+25,0xFF747B7E); g.fill(left+7,top+7,left+8,top+23,0xFFBBC1C7); label(g, UiText.text("Управление панелью"), 14, 10, 250, 0xFFEEEEEB); UltraTheme.plate(g,left+5,top+28,270,127); g.fill(left+114,top+34,left+115,top+149,0xFF242931); label(g,"Модули",12,34,80, 0xFFD9C49E);
        for (int n=scroll;n<Math.min(groups.size(),scroll+shown());n++){ var row=groups.get(n); int y=49+(n-scroll)*32; if(n==selectedModule) box(g,left+10,top+y,97,27,0xFF56616B); else g.fill(left+11,top+y,left+106,top+y+26,0xFF393F44);
            // The icon is chosen by substring of the item id: gear_lever, pedal, or the default.
            // Only the pedal icon is 11 wide.
            int u=row.item.contains("gear_lever")?13:row.item.contains("pedal")?34:1, iw=u==34?11:10; g.blit(ART,left+14,top+y+1,u,232,iw,24,256,256); label(g,row.name,31,y+8,71,0xFFEEEEEB); }
        if(scroll>0) label(g,"↑",98,33,10,0xFFFFFFFF); if(scroll+shown()<groups.size()) label(g,"↓",98,143,10,0xFFFFFFFF);
        label(g,Integer.toString(groups.size())+" модулей",12,145,80, 0xFFC4B9A6); var selected=group(); label(g,selected==null?"Нет модулей":selected.name,124,35,117,0xFFEEEEEB); boolean pinned=selected!=null&&selected.indices.stream().anyMatch(i->rows.get(i).getBoolean("pinned")); label(g,"Показывать на HUD",149,56,118,pinned?0xFFB8E5AE:0xFFDDD8CD); label(g,"Действие",124,79,120,0xFFD9C49E);
        // During capture the key box shows an ellipsis instead of the current binding.
        g.fill(left+144,top+90,left+247,top+109,0xFF292F36); if(selected!=null) label(g,UiText.text(rows.get(actionIndex()).getString("label")),147,96,97, 0xFFEFEEEA); label(g,"Клавиша",124,115,120,0xFFD9C49E); box(g,left+124,top+126,75,22,0xFFC6C8C7); String code=capture>=0?"…":selected==null?"—":key(rows.get(actionIndex())); label(g,code,128,132,67,0xFF222831);
        UltraTheme.footer(g,left+5,top+158,270,31); label(g,capture>=0?"Нажми новую клавишу":"Нажми на клавишу для назначения",12,164,228,0xFF3F454B); label(g,"Esc — отменить",12,177,228,0xFF646B70); super.render(g,mx,my,tick); }

    /**
     * Left empty, so the overlay fill in render is the only dimming.
     */
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float tick) {}
    /**
     * When the parent was a module config screen, a new one is opened for the module found by
     * parentModule on the same block entity. If the block entity or module is gone, all screens
     * close. Otherwise the parent is shown again, or nothing if it is null.
     */
    @Override public void onClose() { if (parent instanceof ModuleConfigScreen screen) { var old = ((ModuleConfigScreenAccess) screen).ultra$module(); if (minecraft.level.getBlockEntity(old.getParentPos()) instanceof AbstractPanelBlockEntity panel) { var current = panel.getModule(parentModule); if (current != null) { minecraft.setScreen(new ModuleConfigScreen(current, panel.getBlockPos())); return; } } minecraft.setScreen(null); } else minecraft.setScreen(parent); }
    /**
     * The game keeps running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
