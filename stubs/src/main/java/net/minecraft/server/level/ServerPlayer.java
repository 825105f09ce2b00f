// Stand-in for Minecraft 1.21.1's ServerPlayer (not served by Maven Central). Chat sent to the player
// is printed and kept; operators get permission level 4, others 0.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

public class ServerPlayer extends Entity implements CommandSource {
    private final MinecraftServer server;
    private final GameProfile gameProfile;
    private final List<String> receivedMessages = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, gameProfile.getId());
        this.server = server;
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public void sendSystemMessage(Component message) {
        receivedMessages.add(message.getString());
        System.out.println("[to " + gameProfile.getName() + "] " + message.getString());
    }

    public List<String> getReceivedMessages() {
        return receivedMessages;
    }

    public CommandSourceStack createCommandSourceStack() {
        // Minecraft gives each operator the level stored for it in the op list, so an operator may
        // get less than 4.
        int permissionLevel = server.getPlayerList().isOp(gameProfile) ? 4 : 0;
        return new CommandSourceStack(this, permissionLevel, gameProfile.getName(), server, this);
    }
}
