/*
 * Eases registered module wheels back toward zero, one step per tick call. Modules are dropped
 * when their panel is gone, unloaded, client-side or no longer holds them, or once the wheel
 * reaches zero. start, cancel and clear manage membership.
 */
package dev.ralvebex.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import moth.boxxed.panels.api.module.IExternalUpdatable;
import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.nbt.CompoundTag;

public final class WheelReturn {
	/**
	 * Weak keys let a module be collected even if it is never removed.
	 */
	private static final Set<Module> RETURNING = Collections.newSetFromMap(new WeakHashMap<>());
	private WheelReturn() {}
	public static void cancel(Module m) { RETURNING.remove(m); }
	public static void start(Module m) { RETURNING.add(m); }
	public static void clear() { RETURNING.clear(); }
	// Moves each wheel a small step toward zero per tick; the position is sent in ten-thousandths offset by 10001, sign kept
	public static void tick() { for (Module m : new ArrayList<>(RETURNING)) { AbstractPanelBlockEntity p=m.parentBlockEntity; if(p==null||p.isRemoved()||p.chunkUnloaded||p.getLevel()==null||p.getLevel().isClientSide||!p.getModules().containsValue(m)){RETURNING.remove(m);continue;} CompoundTag data=new CompoundTag(); m.saveData(data,p.getLevel().registryAccess()); double x=data.getDouble("wheel_x"),next=Math.copySign(Math.max(0,Math.abs(x)-0.0025),x); CompoundTag u=new CompoundTag(); int precise=(next<0?-1:1)*(10001+(int)Math.round(Math.abs(next)*10000)); u.putIntArray("dashpanelsextra_values",new int[]{precise,0}); ((IExternalUpdatable)m).update(null,u,p.getLevel().registryAccess()); p.setChanged(); p.blockChanged(); if(next==0)RETURNING.remove(m);} }
}
