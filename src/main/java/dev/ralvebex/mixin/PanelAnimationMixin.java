/*
 * Does two jobs on a panel block entity. After each tick, LampLight refreshes the lamp state.
 * Around loadAdditional on the client, the module map is copied before the load. After the load,
 * each new module is swapped back for the old instance under the same key when the type matches
 * and, for machines, monitors and keyboards, the id matches too. The old instance is first
 * reloaded with the synced data, keeping only its own render keys.
 */
package dev.ralvebex.mixin;

import dev.ralvebex.module.KeyboardModule;
import dev.ralvebex.module.MachineModule;
import dev.ralvebex.module.MonitorModule;
import dev.ralvebex.panel.LampLight;

import java.util.HashMap;
import java.util.Map;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleMap;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Refreshes the lamp light every tick, and on client-side loads keeps the
 * existing instance of each structurally unchanged module so that its render
 * state carries over the sync.
 */
@Mixin(value = AbstractPanelBlockEntity.class, remap = false)
public abstract class PanelAnimationMixin {
    /**
     * The panel's live module map: copied before the load and edited entry by entry after it.
     */
    @Shadow public ModuleMap modules;

    @Inject(method = "tick", at = @At("TAIL"))
    private void ultra$light(Level level, BlockPos position, BlockState state, CallbackInfo done) {
        LampLight.refresh((AbstractPanelBlockEntity) (Object) this);
    }

    /**
     * Holds the pre-load snapshot only between the HEAD and TAIL of loadAdditional. It is empty on
     * the server or when the panel has no level, which makes the restore loop skip every entry.
     */
    @Unique private Map<String, Module> ultra$previous = Map.of();

    @Inject(method = "loadAdditional", at = @At("HEAD"))
    private void ultra$remember(CompoundTag tag, HolderLookup.Provider lookup, CallbackInfo done) {
        AbstractPanelBlockEntity panel = (AbstractPanelBlockEntity) (Object) this;
        // A copy is needed because the load refills the map.
        ultra$previous = panel.getLevel() != null && panel.getLevel().isClientSide ?
            new HashMap<>(modules) : Map.of();
    }

    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void ultra$restore(CompoundTag tag, HolderLookup.Provider lookup, CallbackInfo done) {
        AbstractPanelBlockEntity panel = (AbstractPanelBlockEntity) (Object) this;
        for (Map.Entry<String, Module> entry : modules.entrySet()) {
            Module old = ultra$previous.get(entry.getKey());
            Module replacement = entry.getValue();
            // Skips when no module was under this key, the type changed, or a machine or monitor
            // now has a different id. For example, if key A held a monitor with id x and now holds
            // one with id y, the new instance is kept.
            if (old == null || old.type != replacement.type
                || (old instanceof MachineModule oldMachine
                    && replacement instanceof MachineModule newMachine
                    && !oldMachine.id().equals(newMachine.id()))
                || (old instanceof MonitorModule oldMonitor
                    && replacement instanceof MonitorModule newMonitor
                    && !oldMonitor.id().equals(newMonitor.id()))) continue;
            // Keyboards also need matching ids. The old keyboard's keys are read back from its
            // saved data under keyboard_keys and passed to the new keyboard's accept, so they end
            // up in the synced data below.
            if (old instanceof KeyboardModule oldKeyboard
                && replacement instanceof KeyboardModule newKeyboard) {
                if (!oldKeyboard.id().equals(newKeyboard.id())) continue;
                CompoundTag keys = new CompoundTag();
                oldKeyboard.saveData(keys, lookup);
                newKeyboard.accept(keys.getLongArray("keyboard_keys"));
            }
            // The synced state is serialized from the new instance, and the old instance's data is
            // saved separately, so the old object can be reloaded with the new values.
            CompoundTag newerData = new CompoundTag();
            replacement.saveData(newerData, lookup);
            CompoundTag oldData = new CompoundTag();
            old.saveData(oldData, lookup);
            // Only render/animation state is taken from the local instance; the rest comes from the sync.
            for (String key : oldData.getAllKeys()) {
                // Copies keys that begin with render or last, keys that contain Render, and three
                // exact names; any other key keeps its synced value. copy() keeps the two tags
                // from sharing entries.
                if (key.startsWith("render") || key.startsWith("last") || key.contains("Render")
                    || key.equals("pressValue") || key.equals("angle_render")
                    || key.equals("indicator_render"))
                    newerData.put(key, oldData.get(key).copy());
            }
            // The old instance takes the merged data and is reattached to this panel before it
            // replaces the new one in the map.
            old.loadData(newerData, lookup);
            old.setParentBE(panel);
            entry.setValue(old);
        }
        // Items are rebuilt only after a client load that had a snapshot, so reconstructItems sees
        // the reused instances.
        if (!ultra$previous.isEmpty()) panel.reconstructItems();
        ultra$previous = Map.of();
    }
}
