// Stand-in for FML's ModContainer (NeoForge 21.1, not served by Maven Central): keeps the configs a mod registers.
package net.neoforged.fml;

import java.util.EnumMap;
import java.util.Map;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

public class ModContainer {
    private final Map<ModConfig.Type, IConfigSpec> configs = new EnumMap<>(ModConfig.Type.class);

    public void registerConfig(ModConfig.Type type, IConfigSpec configSpec) {
        configs.put(type, configSpec);
    }

    public Map<ModConfig.Type, IConfigSpec> getConfigs() {
        return configs;
    }
}
