/*
 * Gives each test a fresh ExampleHost in a JUnit temp folder, with operator Steve and player Alex
 * joined after start. After each test it closes the host and puts the listed config values back to
 * their defaults, since those values outlive a host and would leak into the next test.
 */
package soltano.hmbm;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.bluecolored.bluemap.api.markers.POIMarker;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import soltano.hmbm.example.ExampleHost;

/**
 * A started server with the mod, an operator Steve and a player Alex; config values go back to their
 * defaults after each test.
 */
abstract class HostTest {
    @TempDir
    Path folder;
    ExampleHost host;
    ServerPlayer steve;
    ServerPlayer alex;

    @BeforeEach
    void startServer() {
        host = new ExampleHost(folder);
        host.start();
        steve = host.join("Steve", true);
        alex = host.join("Alex", false);
    }

    @AfterEach
    void stopServer() {
        host.close();
        for (ModConfigSpec.ConfigValue<?> value : List.of(Config.ONLY_OP, Config.SIGN_POI_PLAYER_LIMIT,
                Config.SIGN_POI_WHITELIST_ENABLED, Config.SIGN_POI_WHITELIST_BLOCKS, Config.SIGN_POI_STYLE_ASSETS)) {
            reset(value);
        }
    }

    /**
     * A generic helper, so set receives the value's own type T. Through ConfigValue<?> it could
     * not be called.
     */
    private static <T> void reset(ModConfigSpec.ConfigValue<T> value) {
        value.set(value.getDefault());
    }

    int run(CommandSourceStack source, String command) throws CommandSyntaxException {
        return host.dispatcher.execute(command, source);
    }

    void tickPastDelay() {
        // Exactly the delay is enough: per SignPoiTest, a marker appears on the delay-th tick
        // after placement.
        host.tick(Config.SIGN_POI_RESCAN_DELAY_TICKS.get());
    }

    POIMarker marker(String id) {
        return (POIMarker) host.markers().get(id);
    }
}
