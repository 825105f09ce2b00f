/*
 * Drives the three commands through the host's dispatcher, from a console source and from the two
 * players set up in HostTest. It checks return values, visibility on the web map and the exact
 * messages. run() returns the command's int result: 1 on success and 0 on a refusal that is
 * reported as a message. Uses the source may not make throw CommandSyntaxException instead,
 * because the dispatcher treats a node whose requirement fails as absent.
 */
package soltano.hmbm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.WebApp;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;

class CommandsTest extends HostTest {
    /**
     * A new list for each test, since JUnit makes a fresh instance per test method.
     */
    private final List<String> console = new ArrayList<>();

    private CommandSourceStack console() {
        // Permission level 4 with a null entity: an all-powerful source that is not a player,
        // which triggers the "without arguments" refusal.
        return new CommandSourceStack(message -> console.add(message.getString()), 4, "Server", host.server, null);
    }

    private WebApp webApp() {
        return host.blueMap.getWebApp();
    }

    @Test
    void modStartRegistersCommonConfigAndCommands() throws Exception {
        assertSame(Config.SPEC, host.container.getConfigs().get(ModConfig.Type.COMMON));
        // With an empty line, the root literals are suggested in the order the mod registered
        // them.
        assertEquals(List.of("bluemap-hide", "bluemap-show", "bluemap-marks"),
                host.dispatcher.getCompletionSuggestions("", console()).get().getList());
    }

    @Test
    void playerHidesAndShowsThemself() throws Exception {
        assertEquals(1, run(alex.createCommandSourceStack(), "bluemap-hide"));
        assertFalse(webApp().getPlayerVisibility(alex.getUUID()));
        assertEquals(1, run(alex.createCommandSourceStack(), "bluemap-show"));
        assertTrue(webApp().getPlayerVisibility(alex.getUUID()));
        assertEquals(List.of("You are now hidden from BlueMap.", "Your BlueMap visibility is now enabled."), alex.getReceivedMessages());
        assertEquals(List.of(), steve.getReceivedMessages());
    }

    @Test
    void operatorHidesOnlinePlayerByNameAndOperatorsAreTold() throws Exception {
        // Names follow join order in HostTest, Steve first.
        assertEquals(List.of("Steve", "Alex"),
                host.dispatcher.getCompletionSuggestions("bluemap-hide ", console()).get().getList());
        assertEquals(1, run(console(), "bluemap-hide Alex"));
        assertFalse(webApp().getPlayerVisibility(alex.getUUID()));
        assertEquals(List.of("Hidden Alex on BlueMap."), console);
        // Steve, an operator, gets a bracketed copy naming the source.
        assertEquals(List.of("[Server: Hidden Alex on BlueMap.]"), steve.getReceivedMessages());
    }

    @Test
    void visibilityCommandsRefuseWhatTheyCannotDo() throws Exception {
        assertEquals(0, run(console(), "bluemap-hide"));
        assertEquals(0, run(console(), "bluemap-show Nobody"));
        assertEquals(List.of("Only players can use this command without arguments.", "Player 'Nobody' is not online."), console);
        // Alex is not an operator, so the named form does not exist for her and parsing fails.
        assertThrows(CommandSyntaxException.class, () -> run(alex.createCommandSourceStack(), "bluemap-hide Steve"));

        // ONLY_OP hides even the bare command from non-operators, while Steve can still use it.
        Config.ONLY_OP.set(true);
        assertThrows(CommandSyntaxException.class, () -> run(alex.createCommandSourceStack(), "bluemap-hide"));
        assertEquals(1, run(steve.createCommandSourceStack(), "bluemap-hide"));

        BlueMapAPI.unregisterInstance(host.blueMap);
        assertEquals(0, run(steve.createCommandSourceStack(), "bluemap-show"));
        assertEquals("BlueMap API is unavailable.", steve.getReceivedMessages().get(1));
        // The failed show left the web app untouched, and Alex's visibility was never changed in
        // this test.
        assertTrue(webApp().getPlayerVisibility(alex.getUUID()));
    }

    @Test
    void marksHelpListsStylesAndAssetsFolder() throws Exception {
        run(alex.createCommandSourceStack(), "bluemap-marks");
        List<String> help = List.copyOf(alex.getReceivedMessages());
        // Twenty lines in all, including one per configured style and the assets folder line.
        assertEquals(20, help.size());
        assertTrue(help.containsAll(List.of("style_0 - compass_00.png", "style_14 - nether_star.png", "POI assets folder: assets/hmbm-poi")));

        alex.getReceivedMessages().clear();
        Config.SIGN_POI_STYLE_ASSETS.set(List.of());
        run(alex.createCommandSourceStack(), "bluemap-marks help");
        // With no styles configured, the second line reports that instead of a style list.
        assertEquals("No configured styles.", alex.getReceivedMessages().get(1));
    }
}
