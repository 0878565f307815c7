// Stand-in for Dash Panels' module config: the list of a module's settings, saved under "config".
package moth.boxxed.panels.api.module.config;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

public class ModuleConfig {
    private final List<ModuleConfigValue<?, ?>> values = new ArrayList<>();

    public List<ModuleConfigValue<?, ?>> getValues() { return values; }

    public void save(CompoundTag tag) {
        CompoundTag config = new CompoundTag();
        for (ModuleConfigValue<?, ?> value : values) config.put(value.getId(), value.save());
        tag.put("config", config);
    }

    public void load(CompoundTag tag) {
        CompoundTag config = tag.getCompound("config");
        for (ModuleConfigValue<?, ?> value : values) if (config.contains(value.getId())) value.load(config.get(value.getId()));
    }
}
