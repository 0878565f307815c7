/*
 * Implements a wire tool that links signal channels between panel modules and blocks in two
 * clicks, keeping the pending source in the stack's custom data. The first click stores a source
 * reference and its dimension. Later clicks on a target in the same dimension toggle a wire edge
 * in SignalWires and leave the source in place, so one source can feed several targets.
 * Sneak-clicks clear the pending source or remove wires on a face, and cycle steps the pending
 * source through a panel's input channels. A keyboard source clicked onto a monitor or computer is
 * handed to KeyboardComputerLinks instead.
 */
package dev.ralvebex.item;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.compat.cc.KeyboardComputerInput;
import dev.ralvebex.module.KeyboardLayout;
import dev.ralvebex.module.KeyboardModule;
import dev.ralvebex.module.MonitorModule;
import dev.ralvebex.network.KeyboardComputerLinks;
import dev.ralvebex.network.RemoteGraph;
import dev.ralvebex.network.SableSpace;
import dev.ralvebex.network.SignalLinks;
import dev.ralvebex.network.SignalWires;
import dev.ralvebex.panel.StockPanelSupport;
import dev.ralvebex.panel.UltraPanelBlockEntity;
import dev.ryanhcode.sable.companion.SableCompanion;

import java.util.ArrayList;
import java.util.List;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class SignalWireItem extends Item {
    /**
     * Capped at one per stack, since the pending link is stored in each stack's own custom data.
     */
    public SignalWireItem(Properties properties) { super(properties.stacksTo(1)); }
    /**
     * Lists one reference per channel of each module that SignalLinks counts as an input, in
     * module-map iteration order. The first-click fallback takes the first element of this list,
     * and cycle steps through it in this order.
     */
    public static List<SignalWires.Ref> channels(AbstractPanelBlockEntity panel) {
        var result = new ArrayList<SignalWires.Ref>();
        for (var candidate : panel.getModules().values()) if (SignalLinks.input(candidate))
            for (var name : SignalLinks.channels(candidate)) result.add(new SignalWires.Ref(panel.getBlockPos(), RemoteGraph.id(panel), candidate.getName(), name));
        return result;
    }
    /**
     * Writes the tag back as the stack's custom data, then marks the inventory changed and
     * broadcasts the open menu's changes to the client.
     */
    private static void update(ServerPlayer player,ItemStack stack,CompoundTag data){stack.set(DataComponents.CUSTOM_DATA,CustomData.of(data));player.getInventory().setChanged();player.containerMenu.broadcastChanges();}

    /**
     * Ultra panels pick the module under the exact click point and face; stock panels pick through
     * StockPanelSupport using only the player.
     */
    private static Module select(AbstractPanelBlockEntity panel, UseOnContext context) {
        return panel instanceof UltraPanelBlockEntity ultra ? ultra.select(context.getPlayer(), new BlockHitResult(context.getClickLocation(), context.getClickedFace(), context.getClickedPos(), false)) : StockPanelSupport.select(panel, context.getPlayer());
    }

    @Override public InteractionResult useOn(UseOnContext context) {
        // The client returns SUCCESS without acting, so only the server changes the stack and the
        // wires.
        var player = context.getPlayer(); if (player == null) return InteractionResult.PASS; if (context.getLevel().isClientSide) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer server) || !player.mayBuild()) return InteractionResult.FAIL;
        var level = server.serverLevel(); var pos = context.getClickedPos(); var point = SableSpace.worldPoint(level, pos, context.getClickLocation());
        // Reach is measured from the world point that SableSpace gives and compared squared
        // against the interaction range plus two blocks; with a range of 4.5 the limit is 6.5² =
        // 42.25.
        if (point.distanceToSqr(SableCompanion.INSTANCE.getEyePositionInterpolated(player,1f)) > Math.pow(player.blockInteractionRange() + 2.0,2)) return InteractionResult.FAIL;
        // Works on a copy of the tag; nothing is stored until update writes it back.
        var stack = context.getItemInHand(); var data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        var entity = level.getBlockEntity(pos); Module module = entity instanceof AbstractPanelBlockEntity panel ? select(panel, context) : null;
        // Taken before the fallback below can swap the module, so the key lookup only runs when
        // the click really landed on a keyboard.
        var pickedKeyboard = module instanceof KeyboardModule;
        // Sneaking first cancels a pending source; only when none is pending does it remove the
        // wires on the clicked face.
        if (player.isShiftKeyDown()) { if (data.contains("signal_source")) data.remove("signal_source"); else SignalWires.get(level).removeFace(level, pos, context.getClickedFace()); update(server,stack,data); return InteractionResult.SUCCESS; }
        if (!data.contains("signal_source")) {
            // When the click missed an input module, the module of the panel's first input channel
            // is used instead. If the panel has no input channels, the module is null and the
            // source becomes a world reference.
            if (entity instanceof AbstractPanelBlockEntity panel) { RemoteGraph.register(panel); if(module==null||!SignalLinks.input(module)){var channels=channels(panel); module=channels.isEmpty()?null:panel.getModules().normalGet(channels.getFirst().module()); } }
            // A module source uses its first channel, or an empty channel when it lists none, and
            // a non-input module fails. With no module at all, the source is the block itself with
            // channel "world" and no panel id.
            SignalWires.Ref source;
            // For a keyboard, the clicked point is mapped into module space to pick the pressed key's channel
            if (module != null) { if(!SignalLinks.input(module)) return InteractionResult.FAIL; var names=SignalLinks.channels(module); var channel=names.isEmpty()?"":names.getFirst(); if(pickedKeyboard && module instanceof KeyboardModule){var panel=(AbstractPanelBlockEntity)entity; var matrix=panel instanceof UltraPanelBlockEntity ultra?ultra.moduleMatrix(module):StockPanelSupport.matrix(panel,module); var local=matrix.invert().transformPosition(context.getClickLocation().subtract(Vec3.atLowerCornerOf(pos)).toVector3f()); var key=KeyboardLayout.at(local.x*16f,local.z*16f); if(!KeyboardLayout.valid(key.code()))return InteractionResult.FAIL; channel=key.channel(); } RemoteGraph.register(module.parentBlockEntity); source=new SignalWires.Ref(pos, RemoteGraph.id(module.parentBlockEntity), module.getName(), channel); }
            else source = new SignalWires.Ref(pos, null, "", "world");
            // The dimension is stored next to the source so that later clicks and cycle can refuse
            // to act in another dimension.
            data.put("signal_source", source.save()); data.putString("signal_dimension", level.dimension().location().toString()); update(server,stack,data); player.displayClientMessage(Component.translatable("message.dashpanels_ultra.point_first"), true); return InteractionResult.SUCCESS;
        }
        // A source from another dimension blocks linking until the player clears it with a
        // sneak-click.
        if(!level.dimension().location().toString().equals(data.getString("signal_dimension"))) return InteractionResult.FAIL;
        // Wires may span at most 64 blocks
        var source = SignalWires.Ref.load(data.getCompound("signal_source")); var start=source.position(level); if(!level.hasChunkAt(start)) return InteractionResult.FAIL; var sourceWorld=SableSpace.worldPoint(level,start,start.getCenter()); if(sourceWorld.distanceToSqr(SableSpace.worldPoint(level,pos,pos.getCenter()))>4096D) return InteractionResult.FAIL;
        // A keyboard source clicked onto a monitor module, or with ComputerCraft present onto a
        // block that KeyboardComputerInput accepts, becomes a keyboard_from tag holding the panel,
        // the keyboard id and the dimension. The pending source is cleared, and
        // KeyboardComputerLinks.use handles the click and supplies the result.
        if(source.panel()!=null){var owner=RemoteGraph.resolve(level,source.panel(),source.pos()); Module selected=owner instanceof AbstractPanelBlockEntity panel?panel.getModules().normalGet(source.module()):null; if(selected instanceof KeyboardModule keyboard&&(module instanceof MonitorModule||MonitorModule.hasComputerCraft()&&entity!=null&&KeyboardComputerInput.target(entity))){var from=new CompoundTag(); from.putUUID("panel",source.panel()); from.putUUID("keyboard",keyboard.id()); from.putString("dimension",level.dimension().location().toString()); data.remove("signal_source"); data.remove("signal_dimension"); data.put("keyboard_from",from); update(server,stack,data); return KeyboardComputerLinks.use(context);}}
        // Clicking the source block again cancels the pending source instead of linking the block
        // to itself.
        if(start.equals(pos)){data.remove("signal_source"); update(server,stack,data); return InteractionResult.SUCCESS;}
        // Targets always carry an empty channel. A block without an output module becomes a plain
        // target with no panel id.
        SignalWires.Ref target; if(module!=null&&SignalLinks.output(module)){RemoteGraph.register(module.parentBlockEntity); target=new SignalWires.Ref(pos,RemoteGraph.id(module.parentBlockEntity),module.getName(),"");} else target=new SignalWires.Ref(pos,null,"","");
        // Toggle adds the edge or removes an existing one, and linked selects the message. The
        // source stays in the tag, so more targets can be linked. Argument or state errors from
        // SignalWires are shown as their message and the click fails.
        try{var linked=SignalWires.get(level).toggle(level,new SignalWires.Edge(source,target,context.getClickedFace())); update(server,stack,data); player.displayClientMessage(Component.translatable(linked?"message.dashpanels_ultra.point_second":"message.dashpanels_ultra.signal_wire_removed"), true); return InteractionResult.SUCCESS;}catch(IllegalArgumentException|IllegalStateException error){player.displayClientMessage(Component.literal(error.getMessage()), true); return InteractionResult.FAIL;}
    }

    /**
     * cycle acts only on a pending panel source in the player's current dimension, and only the
     * sign of delta matters. With three channels and the source at index 2, +1 gives floorMod(3,3)
     * = 0 and wraps around. A source missing from the list has index -1, so +1 lands on 0. use
     * clears a pending source on a sneaking use in air, server-side only, and leaves
     * signal_dimension in the tag.
     */
    public static void cycle(ServerPlayer player,int delta){var stack=player.getMainHandItem(); if(!stack.is(DashPanelsUltra.SIGNAL_WIRE.get())) return; var tag=stack.getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag(); if(!tag.contains("signal_source")||!player.serverLevel().dimension().location().toString().equals(tag.getString("signal_dimension"))) return; var ref=SignalWires.Ref.load(tag.getCompound("signal_source")); var owner=ref.panel()==null?null:RemoteGraph.resolve(player.serverLevel(),ref.panel(),ref.pos()); if(!(owner instanceof AbstractPanelBlockEntity panel)) return; var choices=channels(panel); if(choices.isEmpty()) return; var index=-1; for(int i=0;i<choices.size();i++) if(choices.get(i).module().equals(ref.module())&&choices.get(i).channel().equals(ref.channel())){index=i;break;} var selected=choices.get(Math.floorMod(index+(delta<0?-1:1),choices.size())); tag.put("signal_source",selected.save()); update(player,stack,tag);}    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { var stack=player.getItemInHand(hand); if(player.isShiftKeyDown()){if(!level.isClientSide)CustomData.update(DataComponents.CUSTOM_DATA,stack,t->t.remove("signal_source")); return InteractionResultHolder.sidedSuccess(stack,level.isClientSide);} return InteractionResultHolder.pass(stack); }
    /**
     * The tooltip is one fixed translated line whatever the stack holds.
     */
    @Override public void appendHoverText(ItemStack stack,TooltipContext context,List<Component> lines,TooltipFlag flag){lines.add(Component.translatable("tooltip.dashpanels_ultra.signal_wire"));}
}
