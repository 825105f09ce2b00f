// Stand-in for FML's IConfigSpec (NeoForge 21.1, not served by Maven Central).
package net.neoforged.fml.config;

public interface IConfigSpec {
}
