// Stand-in for Minecraft 1.21.1's Component (not served by Maven Central): plain text only.
package net.minecraft.network.chat;

@FunctionalInterface
public interface Component {
    String getString();

    static Component literal(String text) {
        return () -> text;
    }
}
