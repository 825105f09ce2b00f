// Stand-in for FML's ModConfig (NeoForge 21.1, not served by Maven Central): the config type.
package net.neoforged.fml.config;

public class ModConfig {
    public enum Type {
        COMMON
    }
}
