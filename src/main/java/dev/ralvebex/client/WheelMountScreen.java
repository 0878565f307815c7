/*
 * Dialog for typing the three mount angles of the held wheel. It prefills X, Y and Z from
 * PlacementRotation.mount. On Done it validates the values, writes them to the stack locally and
 * sends the same values to the server along with the selected hotbar slot.
 */
package dev.ralvebex.client;

import dev.ralvebex.network.UltraMessage;
import dev.ralvebex.panel.PlacementRotation;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public final class WheelMountScreen extends Screen {
    private final net.minecraft.client.gui.components.EditBox[] fields =
            new net.minecraft.client.gui.components.EditBox[3];
    private String error = "";

    public WheelMountScreen() {
        super(Component.translatable("gui.dashpanels_ultra.wheel_mount"));
    }

    @Override
    protected void init() {
        // The 260x166 dialog is centred. render recomputes x and y with the same formula, so both
        // must change together if the size changes.
        int x = (width - 260) / 2, y = (height - 166) / 2;
        float[] angles = PlacementRotation.mount(minecraft.player);
        for (int i = 0; i < 3; i++) {
            fields[i] = new net.minecraft.client.gui.components.EditBox(font, x + 110, y + 33 + i * 27,
                    120, 18, Component.literal("XYZ".substring(i, i + 1)));
            fields[i].setBordered(false);
            fields[i].setTextColor(0xFFF0EAD7);
            fields[i].setTextShadow(false);
            fields[i].setMaxLength(9);
            fields[i].setValue(Float.toString(angles[i]));
            addRenderableWidget(fields[i]);
        }
        addRenderableWidget(new GrayButton(x + 14, y + 132, 105, 20,
                Component.translatable("gui.cancel"), b -> onClose()));
        addRenderableWidget(new GrayButton(x + 139, y + 132, 105, 20,
                Component.translatable("gui.done"), b -> save()));
    }

    private void save() {
        float[] v = new float[3];
        try {
            for (int i = 0; i < 3; i++) {
                v[i] = Float.parseFloat(fields[i].getValue().replace(',', '.'));
                // A field that is not a finite number within -180 to 180 stops the save. The range
                // message is shown, the screen stays open and nothing is sent.
                if (!Float.isFinite(v[i]) || Math.abs(v[i]) > 180) throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            error = "−180 … +180°";
            return;
        }
        // The same three values are written to the local stack and sent under op wheel_mount with
        // the selected hotbar slot.
        PlacementRotation.mount(minecraft.player, v[0], v[1], v[2]);
        CompoundTag tag = new CompoundTag();
        tag.putString("op", "wheel_mount");
        tag.putInt("slot", minecraft.player.getInventory().selected);
        tag.putFloat("x", v[0]);
        tag.putFloat("y", v[1]);
        tag.putFloat("z", v[2]);
        UltraMessage.toServer(tag);
        onClose();
    }

    @Override
    public void render(net.minecraft.client.gui.GuiGraphics g, int mx, int my, float t) {
        int x = (width - 260) / 2, y = (height - 166) / 2;
        g.fill(0, 0, width, height, 0x99000000);
        UltraTheme.frame(g, x, y, 260, 166);
        g.drawCenteredString(font, title, width / 2, y + 9, 0xFFF0F0F0);
        for (int i = 0; i < 3; i++) {
            UltraTheme.slot(g, x + 106, y + 29 + i * 27, 128, 22);
            g.drawString(font, "XYZ".substring(i, i + 1) + " (°)", x + 20, y + 38 + i * 27, 0xFFF0EAD7);
        }
        if (!error.isEmpty()) g.drawString(font, error, x + 20, y + 115, 0xFF7777);
        // Called last so the widgets draw over the frame and labels.
        super.render(g, mx, my, t);
    }

    /**
     * Left empty so that Screen.render, which calls this before drawing widgets, does not paint
     * over the frame; render draws its own dim overlay instead.
     */
    @Override public void renderBackground(net.minecraft.client.gui.GuiGraphics g, int x, int y, float t) {}
    /**
     * Returning false keeps the game running while the dialog is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
