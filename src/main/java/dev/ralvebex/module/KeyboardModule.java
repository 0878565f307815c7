/*
 * Models a keyboard panel module that one player at a time controls through a timed lease,
 * exposing each valid key as a 0-or-15 output channel. open() claims the keyboard and sends the
 * player an addressed tag, and input() validates and applies that player's key state and click
 * events. tick() expires clicks and leases and broadcasts changed state to players tracking the
 * chunk. Held keys live in down and short clicks in pulse, and any change sets dirty so the next
 * server tick sends both.
 */
package dev.ralvebex.module;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ralvebex.client.KeyboardModels;
import dev.ralvebex.compat.cc.KeyboardComputerInput;
import dev.ralvebex.network.DiskKeyboardInput;
import dev.ralvebex.network.UltraMessage;

import java.util.BitSet;
import java.util.UUID;
import java.util.function.BiConsumer;

import moth.boxxed.panels.api.module.io.IMultiInput;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

public final class KeyboardModule extends moth.boxxed.panels.api.module.Module implements IMultiInput {
    public final boolean antique;
    private UUID id = UUID.randomUUID();
    private UUID driver;
    /**
     * until is the game tick at which the lease ends, renewed to 30 ticks ahead by open, accepted
     * input or an open world menu. lastPacket and packets count packets per tick, and lastClick
     * limits click sounds to one per tick.
     */
    private long until, lastPacket = -1, lastClick = Long.MIN_VALUE;
    /**
     * loaded is set by loadData; while it holds on the server, pressed() reports nothing until
     * tick() clears the restored keys.
     */
    private int packets; private boolean dirty, loaded;
    /**
     * down holds keys reported as held; pulse holds clicked keys kept set for two ticks, so a
     * press released within one packet still shows.
     */
    private BitSet down = new BitSet(), pulse = new BitSet();
    /**
     * Indexed by key code; an entry only matters while the same bit is set in pulse.
     */
    private final long[] pulseExpiry = new long[KeyboardLayout.MAX_CODE + 1];
    private CompoundTag computerTarget = new CompoundTag();
    public Object computerInput;
    public AbstractContainerMenu worldMenu;
    private final AnalogResult[] results = new AnalogResult[KeyboardLayout.KEYS.length];
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 2, 8);

    public boolean owns(Player player) { return driver != null && driver.equals(player.getUUID()); }
    /**
     * Clears the field first, then closes the driver's container only if it is still this menu, so
     * a different menu the player has opened since is left alone.
     */
    private void closeWorldMenu() {
        AbstractContainerMenu menu = worldMenu; worldMenu = null;
        if (menu != null && driver != null && parentBlockEntity != null && parentBlockEntity.getLevel() instanceof ServerLevel level) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(driver);
            if (player != null && player.containerMenu == menu) player.closeContainer();
        }
    }
    public KeyboardModule(boolean antique, int x, int y) {
        super(UltraModules.TYPES.get(antique ? UltraModules.Kind.ANTIQUE_KEYBOARD : UltraModules.Kind.KEYBOARD).get(), x, y);
        this.antique = antique;
        // Each lambda captures its own code and calls pressed() on every read, so the outputs
        // follow the live state.
        for (int i = 0; i < results.length; i++) { int code = KeyboardLayout.KEYS[i].code(); results[i] = () -> pressed(code) ? 15 : 0; }
    }

    public CompoundTag computerTarget() { return computerTarget; }
    /**
     * Releases computer input for the old target before replacing it, and stores a copy so later
     * changes to the caller's tag do not carry over.
     */
    public void computerTarget(CompoundTag target) {
        releaseComputer();
        computerTarget = target.copy();
        if (parentBlockEntity != null) { parentBlockEntity.setChanged(); parentBlockEntity.blockChanged(); }
    }
    public void releaseComputer() { if (MonitorModule.hasComputerCraft()) KeyboardComputerInput.release(this); }
    /**
     * Undoes everything a driver can cause: the world menu, disk input, the driver itself, pulses
     * and held keys, then computer input. dirty is set when a pulse or held key was cleared, so
     * clients learn the keys went up.
     */
    public void releaseControl() {
        closeWorldMenu();DiskKeyboardInput.release(this); driver = null; if (!pulse.isEmpty()) dirty = true; pulse.clear(); set(new BitSet()); releaseComputer();
    }
    public UUID id() { return id; }
    public UUID driverId() { return driver; }
    /**
     * Invalid codes give false, and so does the server while loaded is set; on the client the
     * loaded flag does not block.
     */
    public boolean pressed(int code) {
        return KeyboardLayout.valid(code) && (!loaded || (parentBlockEntity != null && parentBlockEntity.getLevel() != null && parentBlockEntity.getLevel().isClientSide)) && (down.get(code) || pulse.get(code));
    }
    public int signal(String ch) {
        return pressed(KeyboardLayout.code(ch)) ? 15 : 0;
    }
    @Override public void getValues(BiConsumer<String, AnalogResult> out) {
        for (int i = 0; i < results.length; i++) if (KeyboardLayout.valid(KeyboardLayout.KEYS[i].code())) out.accept(KeyboardLayout.KEYS[i].channel(), results[i]);
    }
    /**
     * Another player's open is refused only while the current lease runs; otherwise
     * releaseControl() clears the previous driver's state first. If the computer side opens a
     * world menu, the client message is not sent.
     */
    public void open(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        if (driver != null && !driver.equals(player.getUUID()) && now < until) { player.displayClientMessage(Component.translatable("message.dashpanels_ultra.keyboard_busy"), true); return; }
        releaseControl(); driver = player.getUUID(); loaded = false; until = now + 30; set(new BitSet());
        CompoundTag tag = address("keyboard_open"); tag.putBoolean("antique", antique); DiskKeyboardInput.pointerAddress(this, tag);
        if (MonitorModule.hasComputerCraft() && KeyboardComputerInput.openWorld(this, player, tag)) return;
        UltraMessage.toPlayer(player, tag);
    }
    private CompoundTag address(String op) { CompoundTag t = new CompoundTag(); t.putString("op", op); t.putLong("pos", parentBlockEntity.getBlockPos().asLong()); t.putString("name", getName()); t.putUUID("id", id); return t; }
    /**
     * Checks run in order: the sender must be the driver, the lease must not have expired, a stop
     * flag releases control, at most 12 packets count per game tick, and the key bits are limited
     * to 6 longs. Invalid codes are removed and the lease is renewed before oversized events, text
     * or paste end the call without applying any state.
     */
    public void input(ServerPlayer player, CompoundTag tag) {
        if (driver == null || !driver.equals(player.getUUID())) return; long now = player.serverLevel().getGameTime();
        if (now > until) return; loaded = false;
        if (tag.getBoolean("stop")) { releaseControl(); return; }
        if (lastPacket != now) { lastPacket = now; packets = 0; } if (++packets > 12) return;
        long[] raw = tag.getLongArray("keys"); if (raw.length > 6) return; BitSet state = BitSet.valueOf(raw);
        for (int code = state.nextSetBit(0); code >= 0; code = state.nextSetBit(code + 1)) if (!KeyboardLayout.valid(code)) state.clear(code);
        until = now + 30;
        ListTag listTag = tag.getList("events", Tag.TAG_COMPOUND);
        if (listTag.size() > 512 || tag.getString("text").length() > 2048 || tag.getString("paste").length() > 16384) return;
        boolean clicked = false;
        // A click (action 1) on a valid key that the same packet does not report as held becomes a
        // pulse that expires two ticks later.
        for (Tag value : listTag) { CompoundTag event = (CompoundTag) value; int code = event.getInt("key"); if (event.getInt("action") == 1 && KeyboardLayout.valid(code)) { clicked = true; if (!state.get(code)) { pulse.set(code); pulseExpiry[code] = now + 2; dirty = true; } } }
        if (clicked && lastClick != now) { lastClick = now; ModuleSounds.play(this, antique ? SoundEvents.STONE_BUTTON_CLICK_ON : SoundEvents.WOODEN_BUTTON_CLICK_ON, antique ? .19f : .12f, antique ? 1.35f : 1.8f); }
        // Disk input gets the events first; the computer side receives them only when disk input
        // returns false, ComputerCraft is present and a target is set.
        if (!DiskKeyboardInput.input(this, listTag) && MonitorModule.hasComputerCraft() && !computerTarget.isEmpty()) KeyboardComputerInput.input(this, state, listTag, tag.getString("text"), tag.getString("paste"));
        set(state);
    }
    /**
     * Stores the given set itself and marks dirty only on a real change, so repeated identical
     * packets cause no broadcast.
     */
    private void set(BitSet state) { if (down.equals(state)) return; down = state; dirty = true; }
    public void accept(long[] raw) { if (raw.length <= 6) down = BitSet.valueOf(raw); }
    public InteractionResult onUse(Level level, Player player) { if (player instanceof ServerPlayer sp) open(sp); return InteractionResult.SUCCESS; }
    public void onRemove(Player player) { releaseControl(); }
    @Override public void tick(Level level, BlockPos pos, BlockState state) {
        if (level.isClientSide) { loaded = false; return; }
        // On the first server tick after loadData, restored keys and pulses are dropped and
        // computer input is released.
        if (loaded) { loaded = false; set(new BitSet()); pulse.clear(); releaseComputer(); }
        // A pulse set at tick t expires at t + 2 and is cleared on the first tick whose game time
        // reaches t + 2.
        for (int code = pulse.nextSetBit(0); code >= 0; code = pulse.nextSetBit(code + 1)) if (level.getGameTime() >= pulseExpiry[code]) { pulse.clear(code); dirty = true; }
        if (worldMenu != null && driver != null) { ServerPlayer viewer = ((ServerLevel) level).getServer().getPlayerList().getPlayer(driver); if (viewer != null && viewer.containerMenu == worldMenu && worldMenu.stillValid(viewer)) until = level.getGameTime() + 30; }
        // Control ends when the lease runs out or the driver is no longer on the server.
        if (driver != null && (level.getGameTime() >= until || ((ServerLevel) level).getServer().getPlayerList().getPlayer(driver) == null)) releaseControl();
        // Sends held keys ORed with pulses, built on a clone so down itself is unchanged.
        if (dirty) { dirty = false; CompoundTag out = address("keyboard_state"); BitSet visible = (BitSet) down.clone(); visible.or(pulse); out.putLongArray("keys", visible.toLongArray()); PacketDistributor.sendToPlayersTrackingChunk((ServerLevel) level, new ChunkPos(pos), new UltraMessage(out)); }
    }
    @Override public PolyVoxel getShape() { return new PolyVoxel(0, 0, 16, 8); }
    @Override public VoxelShape getVoxelShape() { return SHAPE; }
    /**
     * Pulses and the driver are not saved, only the id, a non-empty computer target and the held
     * keys.
     */
    @Override public boolean saveData(CompoundTag tag, HolderLookup.Provider provider) { tag.putUUID("machine_id", id); if (!computerTarget.isEmpty()) tag.put("keyboard_computer", computerTarget.copy()); tag.putLongArray("keyboard_keys", down.toLongArray()); return super.saveData(tag, provider); }
    /**
     * The driver is always dropped, and loaded is set so the saved keys are cleared on the first
     * server tick.
     */
    @Override public boolean loadData(CompoundTag tag, HolderLookup.Provider provider) {
        if (tag.hasUUID("machine_id")) id = tag.getUUID("machine_id");
        computerTarget = tag.getCompound("keyboard_computer").copy(); driver = null; down = BitSet.valueOf(tag.getLongArray("keyboard_keys")); loaded = true; return super.loadData(tag, provider);
    }
    @Override
    @OnlyIn(Dist.CLIENT) public void render(AbstractPanelBlockEntity p, PoseStack pose, float partialTicks, MultiBufferSource buffer, int light, int overlay) { KeyboardModels.render(this, pose, buffer, light, overlay); }
}
