// Stand-in for Minecraft 1.21.1's MinecraftServer (not served by Maven Central): an overworld whose
// saved data lives under <world folder>/data, a player list, and a console that prints.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class MinecraftServer implements CommandSource {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new HashMap<>();
    private final PlayerList playerList = new PlayerList();

    public MinecraftServer(Path worldFolder) {
        // Only the overworld exists here, so getLevel for any other dimension gives null;
        // Minecraft also loads the nether and the end.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, new DimensionDataStorage(worldFolder.resolve("data"))));
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, 4, "Server", this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("[Server] " + message.getString());
    }
}
