// Stand-in for Minecraft 1.21.1's CommandSourceStack (not served by Maven Central). Output goes to the
// source; a logged success is also sent to every operator online but the source, and to the server
// log, as "[Name: message]".
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final CommandSource source;
    private final int permissionLevel;
    private final String textName;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, int permissionLevel, String textName, MinecraftServer server, Entity entity) {
        this.source = source;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.server = server;
        this.entity = entity;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public Entity getEntity() {
        return entity;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void sendSuccess(Supplier<Component> messageSupplier, boolean allowLogging) {
        Component message = messageSupplier.get();
        source.sendSystemMessage(message);
        // Minecraft also checks the sendCommandFeedback and logAdminCommands game rules before
        // these notices; this stub always sends them.
        if (allowLogging) {
            Component notice = Component.literal("[" + textName + ": " + message.getString() + "]");
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player != source && server.getPlayerList().isOp(player.getGameProfile())) {
                    player.sendSystemMessage(notice);
                }
            }
            if (source != server) {
                server.sendSystemMessage(notice);
            }
        }
    }

    public void sendFailure(Component message) {
        // Minecraft colours a failure red and drops it for a silent source; here it is sent as is.
        source.sendSystemMessage(message);
    }
}
