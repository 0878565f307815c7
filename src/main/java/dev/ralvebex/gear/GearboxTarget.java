package dev.ralvebex.gear;

import dev.ralvebex.module.MachineModule;

import net.minecraft.nbt.CompoundTag;

/** Something levers and pedals can be bound to, with editable gearbox settings. */
public interface GearboxTarget {
    void bindLever(GearLeverModule lever);

    void bindSignalLever(moth.boxxed.panels.api.module.Module lever);

    void bindPedal(MachineModule pedal);

    /**
     * GearboxNetworking adds op and pos to this tag before sending it.
     */
    CompoundTag settings();

    boolean configure(CompoundTag tag);
}
