/*
 * Holds one monitor module's persistent state: its identity UUID, bound computer id, power flag,
 * label, text scale, speaker flag and latest screen bytes with a revision counter. On the server,
 * use, tick and removal are passed to MonitorComputers, but only while the computercraft mod is
 * loaded; without it, use just shows a chat message. state() writes the fields to NBT, with the
 * screen for block-entity saves and without it for the item form. readState restores them with
 * fallbacks and range checks. Setters that change persisted fields go through persistentChanged,
 * which marks the parent dirty and rebuilds its items.
 */
package dev.ralvebex.module;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ralvebex.client.MonitorModels;
import dev.ralvebex.compat.cc.MonitorComputers;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.compat.computercraft.IModuleArguments;
import moth.boxxed.panels.compat.computercraft.IModuleLuaObject;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.ModList;

public class MonitorModule extends moth.boxxed.panels.api.module.Module implements IModuleLuaObject {
    /**
     * acceptScreen drops any array longer than this, so a 16385-byte update leaves the old screen
     * and revision untouched.
     */
    public static final int MAX_SCREEN_BYTES = 16384;
    /**
     * Random per instance; readState replaces it when the tag has "machine_id", and forkIdentity
     * draws a fresh one.
     */
    private UUID id = UUID.randomUUID();
    private UUID storageWorld;
    /**
     * -1 means no computer is bound; readState raises stored values below -1 to -1.
     */
    private int computerId = -1;
    private boolean on;
    private String label = "";
    private double textScale = 1;
    private byte[] screen = new byte[0];
    /**
     * Incremented once per accepted screen change, so a new revision value marks a new screen.
     */
    private long revision;
    public Object computerRuntime; public Object clientScreenCache;
    private boolean speaker;
    long lastGameSound = Long.MIN_VALUE;
    /**
     * Fixed by the constructor; it picks both the module type and the item that asItem creates.
     */
    protected final UltraModules.Kind kind;

    public boolean hasSpeaker() { return speaker; }
    /**
     * Returns early when nothing changes, so block updates and the server-side notification fire
     * only on a real toggle.
     */
    public void speaker(boolean value) {
        if (speaker == value) return;
        speaker = value;
        persistentChanged();
        if (parentBlockEntity != null) {
            parentBlockEntity.blockChanged();
            if (!parentBlockEntity.getLevel().isClientSide && hasComputerCraft())
                MonitorComputers.speakerChanged(this);
        }
    }
    /**
     * Defaults to the MONITOR kind; subclasses pass their own kind through the protected
     * constructor.
     */
    public MonitorModule(int x, int y) { this(UltraModules.Kind.MONITOR, x, y); }
    protected MonitorModule(UltraModules.Kind kind, int x, int y) { super(UltraModules.TYPES.get(kind).get(), x, y); this.kind = kind; }

    public UUID id(){return id;} public UUID storageWorld(){return storageWorld;} public int computerId(){return computerId;} public boolean on(){return on;} public String label(){return label;} public double textScale(){return textScale;} public byte[] screen(){return screen;} public long revision(){return revision;}
    /**
     * Persists only on a real change; Objects.equals also covers null on either side.
     */
    public void storageWorld(UUID value){ if (!Objects.equals(storageWorld, value)) { storageWorld=value; persistentChanged(); } }
    /**
     * Unlike persistentChanged, this calls blockChanged instead of reconstructItems.
     */
    public void forkIdentity(){ id=UUID.randomUUID(); if(parentBlockEntity!=null){parentBlockEntity.setChanged(); parentBlockEntity.blockChanged();}}
    /**
     * changed is computed before assignment, so all three fields are always written but
     * persistence runs only if one of them differed.
     */
    public void configureComputer(int value,boolean running,String name){
        name = name == null ? "" : name;
        boolean changed = computerId != value || on != running || !Objects.equals(label, name);
        computerId=value; on=running; label=name==null?"":name;
        if (changed) persistentChanged();
    }
    /**
     * No range check here, unlike readState, which keeps only finite scales from 0.5 to 5; it
     * always persists.
     */
    public void textScale(double scale){ textScale=scale; persistentChanged(); }
    /**
     * Does nothing while the module has no parent block entity.
     */
    private void persistentChanged(){ if(parentBlockEntity != null) { parentBlockEntity.setChanged(); parentBlockEntity.reconstructItems(); } }
    /**
     * Identical or oversized arrays are ignored. A clone is stored, so later edits to the caller's
     * array do not reach the screen.
     */
    public void acceptScreen(byte[] value){ if(value.length>MAX_SCREEN_BYTES || Arrays.equals(screen,value)) return; screen=value.clone(); revision++; }
    /**
     * Marks the parent changed even when acceptScreen rejected the data.
     */
    public void publishScreen(byte[] value){ acceptScreen(value); if(parentBlockEntity!=null)parentBlockEntity.setChanged(); }
    public static boolean hasComputerCraft(){ return ModList.get().isLoaded("computercraft"); }

    /**
     * Returns SUCCESS on both sides. On the server a short note plays only if the monitor is off,
     * before the screen opens.
     */
    public InteractionResult onUse(Level level, Player player) {
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            if (hasComputerCraft()) {
                if (!on) ModuleSounds.play(this, SoundEvents.NOTE_BLOCK_BIT.value(), .14F, 1.35F);
                MonitorComputers.open(this, serverPlayer);
            }
            else player.displayClientMessage(Component.translatable("message.dashpanels_ultra.install_cc"), false);
        }
        return InteractionResult.SUCCESS;
    }
    @Override public void tick(Level level, BlockPos position, BlockState state) {
        // A level that is not client-side is a ServerLevel here. Unbound monitors that are off
        // skip the delegate entirely.
        if(!level.isClientSide&&hasComputerCraft()&&(computerId>=0||on))MonitorComputers.tick(this,(ServerLevel)level);
    }
    public void onRemove(Player player){
        if(!player.level().isClientSide&&hasComputerCraft()) MonitorComputers.close(this);
    }
    /**
     * Footprint 10 by 6 pixels, matching the width and depth of SHAPE below.
     */
    @Override public PolyVoxel getShape(){return new PolyVoxel(0,0,10,6);}
    private static final VoxelShape SHAPE = Block.box(0,0,0,10,2,6);
    /**
     * With the speaker fitted, the collision shape is the union of the base slab and the flat
     * speaker box.
     */
    private static final VoxelShape SPEAKER_SHAPE =
        Shapes.or(SHAPE, SpeakerGeometry.FLAT);
    @Override public VoxelShape getVoxelShape(){ return speaker ? SPEAKER_SHAPE : SHAPE; }

    /**
     * storageWorld is omitted when null, and the screen is written only when requested and
     * non-empty.
     */
    protected CompoundTag state(boolean withScreen){ var tag=new CompoundTag(); tag.putUUID("machine_id",id); tag.putBoolean("monitor_speaker",speaker); if(storageWorld!=null)tag.putUUID("monitor_storage_world",storageWorld); tag.putInt("monitor_computer_id",computerId); tag.putBoolean("monitor_on",on); tag.putString("monitor_label",label); tag.putDouble("monitor_scale",textScale); if(withScreen&&screen.length>0)tag.putByteArray("monitor_screen",screen); return tag; }
    /**
     * Missing keys fall back to speaker false, storageWorld null, the current id, computer -1 and
     * scale 1; a stored scale of 7.0 or NaN also becomes 1. The screen goes through acceptScreen,
     * so an absent screen (an empty array) clears a non-empty one and bumps the revision.
     */
    protected void readState(CompoundTag tag){ speaker=tag.getBoolean("monitor_speaker"); storageWorld=tag.hasUUID("monitor_storage_world")?tag.getUUID("monitor_storage_world"):null; if(tag.hasUUID("machine_id"))id=tag.getUUID("machine_id"); computerId=tag.contains("monitor_computer_id")?Math.max(-1,tag.getInt("monitor_computer_id")):-1; on=tag.getBoolean("monitor_on"); label=tag.getString("monitor_label"); double scale=tag.getDouble("monitor_scale"); textScale=Double.isFinite(scale)&&scale>=.5&&scale<=5?scale:1; acceptScreen(tag.getByteArray("monitor_screen")); }
    /**
     * The monitor keys are merged in before the superclass writes its own data.
     */
    @Override public boolean saveData(CompoundTag tag, HolderLookup.Provider registries){tag.merge(state(true));return super.saveData(tag,registries);}
    @Override public boolean loadData(CompoundTag tag, HolderLookup.Provider registries){readState(tag);return super.loadData(tag,registries);}
    /**
     * The item carries state(false), so id, binding, label, scale and speaker travel with it but
     * the screen bytes do not.
     */
    public ItemStack asItem(){ ItemStack s=new ItemStack(UltraModules.ITEMS.get(kind).get()); CompoundTag t=new CompoundTag(); t.put("dashpanels_ultra_monitor",state(false)); s.set(DataComponents.CUSTOM_DATA,CustomData.of(t)); return s; }
    /**
     * Works on a copy of the custom data; if the monitor key is absent, the module is left
     * unchanged.
     */
    public void restoreItem(ItemStack stack){ CompoundTag t=stack.getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag(); if(t.contains("dashpanels_ultra_monitor"))readState(t.getCompound("dashpanels_ultra_monitor")); }
    /**
     * Exposes two read-only Lua methods that return the current fields and ignore their arguments.
     */
    @Override public void getMethods(BiConsumer<String, ReturnMethod<?>> out){out.accept("getComputerID",(IModuleArguments args)->computerId);out.accept("isOn",(IModuleArguments args)->on);}
    @OnlyIn(Dist.CLIENT) @Override public void render(AbstractPanelBlockEntity entity,PoseStack pose,float partialTicks,MultiBufferSource buffer,int light,int overlay){MonitorModels.render(this,pose,buffer,light,partialTicks);}
}
