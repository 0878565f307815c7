// Stand-in for Dash Panels' IExternalUpdatable: a module whose state a client or adapter updates with a tag.
package moth.boxxed.panels.api.module;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public interface IExternalUpdatable {
    void update(ServerPlayer player, CompoundTag data, HolderLookup.Provider registries);
}
