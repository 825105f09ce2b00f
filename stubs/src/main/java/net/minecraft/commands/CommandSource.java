// Stand-in for Minecraft 1.21.1's CommandSource (not served by Maven Central): where command output goes.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface CommandSource {
    void sendSystemMessage(Component message);
}
