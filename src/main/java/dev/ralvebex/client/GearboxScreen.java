/*
 * Client-side editor for a gearbox's forward ratios, reverse ratio, gearbox type and acceleration,
 * working on a copy of the tag it is opened with. The constructor turns the tag into text drafts.
 * init builds an edit box and two arrow buttons for each gear and for reverse, and positionFields
 * places them in a two-column grid that shows three rows at a time, with reverse kept beside the
 * acceleration field. Changing the gear count resamples the drafts and rebuilds the widgets. save
 * parses every draft and sends a gearbox_save tag to the server; on any invalid value it stays
 * open and shows an error line.
 */
package dev.ralvebex.client;

import dev.ralvebex.gear.GearLayout;
import dev.ralvebex.gear.GearboxType;
import dev.ralvebex.gear.ThrottleLogic;
import dev.ralvebex.gear.TransmissionLogic;
import dev.ralvebex.i18n.UiText;
import dev.ralvebex.network.UltraMessage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/** Editor for the {@code ratios} list and acceleration. */
public final class GearboxScreen extends Screen {
  private final CompoundTag data;
  /**
   * Forward gears use slots 0–11 and reverse always uses slot 12, so reverse keeps its text when
   * the count changes. Responders write typed text here, which lets it survive rebuildWidgets.
   */
  private final String[] drafts = new String[13];
  /**
   * Boxes are in gear order with reverse last, at index count.
   */
  private final List<EditBox> values = new ArrayList<>();
  /**
   * Two buttons per box, up at index*2 and down at index*2+1; positionFields depends on this
   * pairing.
   */
  private final List<Button> arrows = new ArrayList<>();
  private int count;
  /**
   * First visible row of forward ratios; positionFields clamps it again whenever the layout
   * changes.
   */
  private int scrollRow;
  private GearboxType type;
  private String accelerationText;
  private String error = "";
  private EditBox acceleration;

  private static final int W = 224;
  private static final int TOP_ROW = 25;
  private static final int RATIO_TOP = 59;
  private static final int ROW_HEIGHT = 21;
  private static final int VALUE_WIDTH = 58;
  private static final int COUNT_X = 188;
  private static final int COUNT_W = 18;
  private static final int RATIO_X = 36;
  private static final int RATIO_COLUMN = 112;
  private static final int ACCEL_X = 157;
  private static final int SCROLL_X = 211;

  public GearboxScreen(CompoundTag data) {
    super(UiText.component("Коробка передач"));
    this.data = data.copy();
    ListTag ratios = data.getList("ratios", Tag.TAG_FLOAT);
    // The stored list is the forward ratios followed by one reverse ratio, so the size minus one
    // excludes reverse.
    count = GearLayout.count(ratios.size() - 1);
    type = GearboxType.read(data.getString("gearbox_type"));
    // Slots past the current count get (index + 1) / 12 as filler, e.g. slot 5 gets 0.5 and slot
    // 11 gets 1.0.
    for (int index = 0; index < 12; index++) {
      drafts[index] =
          Float.toString(index < count ? ratios.getFloat(index) : (index + 1) / 12f);
    }
    // Reverse sits right after the forward ratios, at position count.
    drafts[12] = Float.toString(ratios.getFloat(count));
    accelerationText = Float.toString(data.getFloat("acceleration"));
  }

  private int left() {
    return (width - W) / 2;
  }

  private int top() {
    return (height - windowHeight()) / 2;
  }

  /**
   * Two gears per row, rounded up: 7 gears give 4 rows. Reverse is not part of the grid.
   */
  private int totalRows() {
    return (count + 1) / 2;
  }

  private int visibleRows() {
    return Math.min(3, totalRows());
  }

  /**
   * E.g. 12 gears give 6 rows, 3 visible, so scrolling runs from 0 to 3.
   */
  private int maxScroll() {
    return totalRows() - visibleRows();
  }

  /**
   * Offset of the reverse and acceleration row below the grid: with 3 rows it is 59 + 63 + 2 =
   * 124, and the window is 173 high.
   */
  private int lastValueY() {
    return RATIO_TOP + visibleRows() * ROW_HEIGHT + 2;
  }

  private int windowHeight() {
    return lastValueY() + 49;
  }

  private static Component text(String key, Object... args) {
    return Component.translatable("gui.dashpanels_ultra." + key, args);
  }

  @Override
  protected void init() {
    values.clear();
    arrows.clear();
    int x = left();
    int y = top();
    int last = y + lastValueY();
    int windowHeight = windowHeight();
    addRenderableWidget(
        SettingsArt.selector(
            x + 8,
            y + TOP_ROW,
            132,
            type.label(),
            button -> {
              // The type only changes locally; it is written out in save.
              type = type.next();
              button.setMessage(type.label());
            }));
    // Up and down count buttons are stacked 10 px apart beside the count display.
    addRenderableWidget(
        SettingsArt.step(x + COUNT_X + COUNT_W + 1, y + TOP_ROW, true, () -> changeCount(1)));
    addRenderableWidget(
        SettingsArt.step(
            x + COUNT_X + COUNT_W + 1, y + TOP_ROW + 10, false, () -> changeCount(-1)));

    // Creates count + 1 boxes at 0,0; positionFields places them at the end of init.
    for (int index = 0; index <= count; index++) {
      int draft = index == count ? 12 : index;
      EditBox box =
          SettingsArt.input(
              0,
              0,
              VALUE_WIDTH,
              Component.literal(index == count ? "R" : Integer.toString(index + 1)));
      box.setMaxLength(8);
      box.setValue(drafts[draft]);
      // The captured slot index sends typing to the right draft, including slot 12 for reverse.
      box.setResponder(value -> drafts[draft] = value);
      values.add(addRenderableWidget(box));
      // Each ratio steps by 0.05 within 0 to 2, the range drawn as a hint in render.
      arrows.add(
          addRenderableWidget(
              SettingsArt.step(0, 0, true, () -> ValueArrowButton.step(box, 0.05f, 0f, 2f))));
      arrows.add(
          addRenderableWidget(
              SettingsArt.step(0, 0, false, () -> ValueArrowButton.step(box, -0.05f, 0f, 2f))));
    }
    acceleration =
        addRenderableWidget(SettingsArt.input(x + ACCEL_X, last, VALUE_WIDTH, text("acceleration")));
    acceleration.setMaxLength(8);
    acceleration.setValue(accelerationText);
    acceleration.setResponder(value -> accelerationText = value);
    addRenderableWidget(
        SettingsArt.step(
            x + ACCEL_X - 11, last, true, () -> ValueArrowButton.step(acceleration, 1f, 0.1f, 256f)));
    addRenderableWidget(
        SettingsArt.step(
            x + ACCEL_X - 11,
            last + 10,
            false,
            () -> ValueArrowButton.step(acceleration, -1f, 0.1f, 256f)));
    // Scroll buttons exist only when there are more than three rows.
    if (maxScroll() > 0) {
      addRenderableWidget(SettingsArt.scroll(x + SCROLL_X, y + RATIO_TOP, true, () -> scroll(-1)));
      addRenderableWidget(
          SettingsArt.scroll(
              x + SCROLL_X, y + RATIO_TOP + visibleRows() * ROW_HEIGHT - 9, false, () -> scroll(1)));
    }
    addRenderableWidget(
        SettingsArt.icon(
            x + 7, y + windowHeight - 24, 1, Component.translatable("gui.cancel"), this::onClose));
    addRenderableWidget(
        SettingsArt.icon(
            x + W - 25, y + windowHeight - 24, 0, Component.translatable("gui.done"), this::save));
    positionFields();
  }

  /**
   * Returns whether the row changed, so mouseScrolled can pass the event on when already at a
   * limit.
   */
  private boolean scroll(int amount) {
    int next = Math.clamp(scrollRow + amount, 0, maxScroll());
    if (next == scrollRow) return false;
    scrollRow = next;
    positionFields();
    return true;
  }

  private void positionFields() {
    // A smaller count can lower maxScroll below the current row.
    scrollRow = Math.clamp(scrollRow, 0, maxScroll());
    for (int index = 0; index < values.size(); index++) {
      EditBox box = values.get(index);
      boolean reverse = index == count;
      // Forward gear index 5 with scrollRow 1 lands in row 1, right column; reverse always uses
      // the row at lastValueY.
      int row = reverse ? 0 : index / 2 - scrollRow;
      box.visible = reverse || (row >= 0 && row < visibleRows());
      box.active = box.visible;
      // Clears focus from a box that scrolled out of view, so keys stop going to a hidden field.
      if (!box.visible && getFocused() == box) setFocused(null);
      int x = left() + RATIO_X + (reverse ? 0 : index % 2 * RATIO_COLUMN);
      int y = top() + (reverse ? lastValueY() : RATIO_TOP + row * ROW_HEIGHT);
      box.setX(x + 5);
      box.setY(y + 5);
      for (int side = 0; side < 2; side++) {
        Button arrow = arrows.get(index * 2 + side);
        arrow.visible = box.visible;
        arrow.active = box.active;
        // Arrows sit 11 px left of the slot, up at y and down at y + 10, while the box is inset by
        // 5.
        arrow.setX(x - 11);
        arrow.setY(y + side * 10);
      }
    }
  }

  private void changeCount(int direction) {
    // The count stays within 3 to 12; at a limit nothing changes.
    int next = Math.clamp(count + direction, 3, 12);
    if (next == count) return;
    // One-based, with old[0] left at 0 so interpolation below the first gear starts from zero.
    // Reverse is not resampled.
    float[] old = new float[count + 1];
    try {
      for (int index = 1; index <= count; index++) {
        old[index] = Float.parseFloat(drafts[index - 1].replace(',', '.'));
      }
    } catch (NumberFormatException ignored) {
      // An unparsable forward draft cancels the change and keeps the old count.
      error = Component.translatable("ui.dashpanels_ultra.text_51").getString();
      return;
    }
    // Resample the existing ratios onto the new gear count by linear interpolation.
    for (int index = 1; index <= next; index++) {
      // Going from 4 to 6 gears, gear 1 maps to 0.667, i.e. two thirds of old gear 1, and gear 6
      // maps to exactly old gear 4, so the top ratio is kept. The upper index is capped at count.
      double source = (double) index * count / next;
      int lower = (int) Math.floor(source);
      int upper = Math.min(count, lower + 1);
      drafts[index - 1] = Float.toString((float) (old[lower] + (old[upper] - old[lower]) * (source - lower)));
    }
    count = next;
    error = "";
    // Runs init again, so the boxes and layout match the new count.
    rebuildWidgets();
  }

  private void save() {
    ListTag ratios = new ListTag();
    try {
      for (int index = 0; index <= count; index++) {
        // Forward slots 0 to count-1 come first, then slot 12, giving the same
        // forward-then-reverse order the constructor reads. A decimal comma is accepted.
        float value = Float.parseFloat(drafts[index == count ? 12 : index].strip().replace(',', '.'));
        if (!TransmissionLogic.validRatio(value)) throw new NumberFormatException();
        ratios.add(FloatTag.valueOf(value));
      }
    } catch (NumberFormatException ignored) {
      error = Component.translatable("ui.dashpanels_ultra.text_51").getString();
      return;
    }
    float parsedAcceleration;
    try {
      parsedAcceleration = Float.parseFloat(accelerationText.strip().replace(',', '.'));
      if (!ThrottleLogic.validAcceleration(parsedAcceleration)) throw new NumberFormatException();
    } catch (NumberFormatException ignored) {
      error = Component.translatable("gui.dashpanels_ultra.acceleration_error").getString();
      return;
    }
    // Copying keeps every other key from the opening tag, and op tells the server what to do with
    // it.
    CompoundTag tag = data.copy();
    tag.putString("op", "gearbox_save");
    tag.putInt("gear_count", count);
    tag.putString("gearbox_type", type.id());
    tag.putFloat("acceleration", parsedAcceleration);
    tag.put("ratios", ratios);
    UltraMessage.toServer(tag);
    onClose();
  }

  @Override
  public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
    // The wheel acts only over the ratio grid and only if the row moves; wheel up scrolls toward
    // the first gears.
    if (mouseX >= left() + 10
        && mouseX < left() + W - 5
        && mouseY >= top() + RATIO_TOP
        && mouseY < top() + lastValueY() - 2
        && scrollY != 0
        && scroll(scrollY > 0 ? -1 : 1)) {
      return true;
    }
    return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
  }

  @Override
  public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    int x = left();
    int y = top();
    int windowHeight = windowHeight();
    int last = y + lastValueY();
    // The backdrop is drawn here because renderBackground is empty.
    graphics.fill(0, 0, width, height, 0x88000000);
    SettingsArt.gearboxFrame(graphics, x, y, W, windowHeight);
    Component input = text("min_input", 50);
    // The min_input label is capped at 90 px and the title takes the rest of the row.
    int inputWidth = Math.min(font.width(input), 90);
    SettingsArt.label(graphics, title, x + 10, y + 8, W - 24 - inputWidth, SettingsArt.WHITE);
    SettingsArt.label(
        graphics, input, x + W - 8 - inputWidth, y + 8, inputWidth, SettingsArt.WHITE);
    SettingsArt.label(graphics, text("compact_gears"), x + COUNT_X - 44, y + TOP_ROW + 6, 43, SettingsArt.WHITE);
    SettingsArt.count(graphics, x + COUNT_X, y + TOP_ROW, COUNT_W, count);
    SettingsArt.label(
        graphics, text("compact_ratios"), x + 8, y + RATIO_TOP - 13, 136, SettingsArt.WHITE);
    graphics.drawString(font, "0–2", x + W - 8 - font.width("0–2"), y + RATIO_TOP - 13, SettingsArt.WHITE, false);
    for (int index = 0; index < values.size(); index++) {
      if (!values.get(index).visible) continue;
      EditBox box = values.get(index);
      SettingsArt.field(graphics, box);
      String label = index == count ? "R" : Integer.toString(index + 1);
      graphics.drawString(font, label, box.getX() - 19 - font.width(label), box.getY(), SettingsArt.WHITE, false);
    }
    if (maxScroll() > 0) {
      int trackY = y + RATIO_TOP + 8;
      int trackHeight = visibleRows() * ROW_HEIGHT - 17;
      graphics.fill(x + SCROLL_X, trackY, x + SCROLL_X + 8, trackY + trackHeight, 0xff363b3d);
      SettingsArt.sprite(
          graphics, x + SCROLL_X, trackY + (trackHeight - 16) * scrollRow / maxScroll(), 90, 0, 8, 16);
    }
    graphics.fill(x + 8, last - 3, x + W - 8, last - 2, 0xff4d4639);
    SettingsArt.field(graphics, acceleration);
    SettingsArt.label(
        graphics, text("compact_acceleration"), x + ACCEL_X - 57, last + 5, 44, SettingsArt.WHITE);

    // An error replaces the footer, and hovering the error strip shows the full text as a tooltip.
    if (error.isEmpty()) {
      SettingsArt.footer(graphics, x, y, W, windowHeight);
    } else {
      SettingsArt.label(
          graphics, Component.literal(error), x + 29, y + windowHeight - 19, W - 58, 0xff842e27);
      if (mouseX >= x + 28
          && mouseX < x + W - 27
          && mouseY >= y + windowHeight - 26
          && mouseY < y + windowHeight - 4) {
        graphics.renderTooltip(font, Component.literal(error), mouseX, mouseY);
      }
    }
    // Widgets are drawn last, on top of the frame and labels.
    super.render(graphics, mouseX, mouseY, partialTick);
  }

  /**
   * Left empty; render paints its own dim fill and frame.
   */
  @Override
  public void renderBackground(
      GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

  /**
   * The game keeps running while the editor is open.
   */
  @Override
  public boolean isPauseScreen() {
    return false;
  }
}
