/*
 * Links an input module on one panel to an output module on another through a two-click flow kept
 * in the item's custom data. The first click on an input records the panel id, module name,
 * dimension and channel. A later click on an output toggles a link in the level's SignalLinks,
 * while a click back on the source itself changes its channel. Sneaking clears the stored source,
 * whether in the air or on a panel. All selection and data changes happen on the server.
 */
package dev.ralvebex.item;

import dev.ralvebex.i18n.UiText;
import dev.ralvebex.module.KeyboardLayout;
import dev.ralvebex.module.KeyboardModule;
import dev.ralvebex.network.RemoteGraph;
import dev.ralvebex.network.SableSpace;
import dev.ralvebex.network.SignalLinks;
import dev.ralvebex.panel.StockPanelSupport;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class ModuleLinkerItem extends Item {
    /**
     * Stack size is one, so each stored source belongs to a single item.
     */
    public ModuleLinkerItem(Properties properties) {super(properties.stacksTo(1));}

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!player.isShiftKeyDown()) return InteractionResultHolder.pass(stack);
        // Only the server removes the data; the client gets SUCCESS and the server CONSUME.
        if (!level.isClientSide) stack.remove(DataComponents.CUSTOM_DATA);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        var player = context.getPlayer();
        if (player == null) return InteractionResult.PASS;
        if (!(context.getLevel().getBlockEntity(context.getClickedPos()) instanceof AbstractPanelBlockEntity panel))
            return InteractionResult.PASS;
        // The client stops here with SUCCESS, because selection, registration and data edits are
        // done only on the server.
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        if (!player.mayBuild() || !SableSpace.near(panel, player)) return InteractionResult.FAIL;
        // Selecting first makes getSelectedModule below return the module under this click.
        if (panel instanceof UltraPanelBlockEntity ultra) ultra.select(player, new BlockHitResult(
                context.getClickLocation(), context.getClickedFace(), context.getClickedPos(), false));
        else StockPanelSupport.select(panel, player);
        var selectedModule = panel.getModule(panel.getSelectedModule(player));
        if (selectedModule == null) return InteractionResult.FAIL;
        // The panel is registered with RemoteGraph before RemoteGraph.id is read for it below.
        RemoteGraph.register(panel);

        ItemStack stack = context.getItemInHand();
        // copyTag returns a copy, so every change to data has to be written back with stack.set.
        var data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A sneak-click on a panel clears the source, after the module was already selected and
        // the panel registered.
        if (player.isShiftKeyDown()) {
            stack.remove(DataComponents.CUSTOM_DATA);
            return InteractionResult.SUCCESS;
        }

        var here = new SignalLinks.Ref(RemoteGraph.id(panel), selectedModule.getName());
        String localChannel = "";
        if (selectedModule instanceof KeyboardModule) {
            var matrix = panel instanceof UltraPanelBlockEntity ultra
                    ? ultra.moduleMatrix(selectedModule) : StockPanelSupport.matrix(panel, selectedModule);
            // Maps the click into the keyboard's local space and scales block units by 16 for
            // KeyboardLayout.at, whose key at that point supplies the channel.
            var point = matrix.invert().transformPosition(context.getClickLocation()
                    .subtract(Vec3.atLowerCornerOf(panel.getBlockPos())).toVector3f());
            localChannel = KeyboardLayout.at(point.x * 16, point.z * 16).channel();
        }
        // With no stored source, this click must pick an input module, which then becomes the
        // source.
        if (!data.hasUUID("source")) {
            if (!SignalLinks.input(selectedModule)) {
                player.displayClientMessage(UiText.component("Сначала выберите рычаг или кнопку"), true);
                return InteractionResult.FAIL;
            }
            data.putUUID("source", here.panel());
            data.putString("module", here.module());
            data.putString("dimension", level.dimension().location().toString());
            var channels = SignalLinks.channels(selectedModule);
            // The channel chosen is the keyboard key that was hit, otherwise the module's first
            // channel, otherwise empty.
            data.putString("channel", !localChannel.isEmpty() ? localChannel : channels.isEmpty() ? "" : channels.getFirst());
            player.displayClientMessage(UiText.component("Источник: " + selectedModule.getName()
                    + (data.getString("channel").isEmpty() ? "" : ("_" + data.getString("channel")))), true);
        } else {
            // Re-resolves the stored source; linking fails if the source was stored in another
            // dimension, its module is gone, or it no longer counts as an input.
            var source = new SignalLinks.Ref(data.getUUID("source"), data.getString("module"), data.getString("channel"));
            var sourceModule = source.resolve(level);
            if (!data.getString("dimension").equals(level.dimension().location().toString())
                    || sourceModule == null || !SignalLinks.input(sourceModule)) return InteractionResult.FAIL;
            // Clicking the source module again changes its channel instead of linking the module
            // to itself.
            if (source.panel().equals(here.panel()) && source.module().equals(here.module())) {
                if (!localChannel.isEmpty()) {
                    data.putString("channel", localChannel);
                    stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
                    player.displayClientMessage(Component.literal(selectedModule.getName() + " / " + localChannel), true);
                    return InteractionResult.SUCCESS;
                }
                var channels = SignalLinks.channels(selectedModule);
                // indexOf gives -1 for an unknown channel, so next becomes 0. With channels [a, b,
                // c], a stored b moves to c, while a stored c gives next 3, which clears the
                // source.
                int next = channels.indexOf(source.channel()) + 1;
                if (channels.size() <= 1 || next >= channels.size()) stack.remove(DataComponents.CUSTOM_DATA);
                else {
                    data.putString("channel", channels.get(next));
                    stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
                    player.displayClientMessage(UiText.component("Источник: " + selectedModule.getName() + "_" + channels.get(next)), true);
                }
                return InteractionResult.SUCCESS;
            }
            if (!SignalLinks.output(selectedModule)) {
                player.displayClientMessage(UiText.component("Выберите лампу или другой модуль вывода"), true);
                return InteractionResult.FAIL;
            }
            // toggle returns true for a new link and false when an existing link was removed.
            boolean added = SignalLinks.get(level).toggle(source, here);
            player.displayClientMessage(UiText.component(added ? "Модули соединены" : "Связь модулей удалена"), true);
        }
        // Saves the new source after a first click; after a link, the unchanged source stays, so
        // more outputs can be linked from it.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        return InteractionResult.SUCCESS;
    }
}
