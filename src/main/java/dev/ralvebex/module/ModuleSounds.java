/*
 * Plays a sound for a panel module on the server at the panel's world-space centre, doing nothing
 * on the client or when there is no panel.
 */
package dev.ralvebex.module;

import dev.ralvebex.network.SableSpace;

import moth.boxxed.panels.api.module.Module;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

final class ModuleSounds {
	private ModuleSounds() {}

	static void play(Module module, SoundEvent sound, float volume, float pitch) {
		var panel = module.parentBlockEntity;
		if (panel == null || !(panel.getLevel() instanceof ServerLevel level)) return;
		// Sound plays at the panel's world-space center.
		var at = SableSpace.worldCenter(panel);
		// A null player sends the sound to every nearby listener.
		level.playSound(null, at.x, at.y, at.z, sound, SoundSource.BLOCKS, volume, pitch);
	}
}
