/*
 * Checks sign and banner POIs end to end. Blocks are placed through ExampleHost, ticks run past
 * the rescan delay, and the markers in the "hmbm_sign_poi" set are compared by id, label, detail,
 * icon description, anchor and style classes. A marker id is the side followed by x_y_z, e.g.
 * "front_0_64_0" for the front of the sign at (0, 64, 0). The tests also cover sign editing, the
 * per-player limit, the whitelist, BlueMap loading late, force_update, a server restart and the
 * assets folder.
 */
package soltano.hmbm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.flowpowered.math.vector.Vector2i;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.POIMarker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

import soltano.hmbm.example.ExampleHost;

class SignPoiTest extends HostTest {
    private static final BlockPos POS = new BlockPos(0, 64, 0);
    /**
     * Four blocks apart on x, so the two POIs get different ids.
     */
    private static final BlockPos OTHER = new BlockPos(4, 64, 0);

    private static String icon(POIMarker marker) {
        return ExampleHost.describeIcon(marker.getIconAddress());
    }

    @Test
    void signPoiOnWoolAppearsAfterTheDelayAndGoesWhenBroken() {
        // Red wool under the sign gives the tint #B02E26 and the class hmbm-wool-tinted.
        host.level.setBlock(POS.below(), Blocks.RED_WOOL.defaultBlockState(), 3);
        host.placeSign(alex, POS, Blocks.OAK_SIGN, "[poi]:style_0", "Home", "Near", "spawn");
        host.tick(Config.SIGN_POI_RESCAN_DELAY_TICKS.get() - 1);
        assertTrue(host.markers().isEmpty());

        host.tick(1);
        POIMarker marker = marker("front_0_64_0");
        assertEquals("Home", marker.getLabel());
        // The title is bolded and the remaining lines follow, each after <br>; the header line is
        // left out.
        assertEquals("<b>Home</b><br>Near<br>spawn", marker.getDetail());
        assertEquals("svg 32x32 tint #B02E26 from png", icon(marker));
        assertEquals(Set.of("hmbm-wool-tinted"), marker.getStyleClasses());
        MarkerSet set = host.map.getMarkerSets().get("hmbm_sign_poi");
        assertEquals("HMBM POI", set.getLabel());
        assertTrue(set.isToggleable() && !set.isDefaultHidden());

        host.breakBlock(POS);
        // Breaking the only POI removes the whole set, not just its marker.
        assertNull(host.map.getMarkerSets().get("hmbm_sign_poi"));
    }

    @Test
    void bannerPoiIsTintedByItsColourOrTheWoolBelow() {
        // With no wool below, the tint comes from the banner's own colour. The anchor (32, 64) is
        // the bottom centre of the 64x64 icon.
        host.placeBanner(steve, POS, Blocks.BLUE_BANNER, "[poi] Base");
        host.level.setBlock(OTHER.below(), Blocks.RED_WOOL.defaultBlockState(), 3);
        // A colon and a space after the header are allowed; the text after the newline becomes the
        // description. The red wool under OTHER takes priority over the blue banner colour.
        host.placeBanner(steve, OTHER, Blocks.BLUE_BANNER, "[poi]: Camp\nBy the river");
        tickPastDelay();

        POIMarker base = marker("front_0_64_0");
        assertEquals("Base", base.getLabel());
        assertEquals("svg 64x64 tint #3C44AA from png", icon(base));
        assertEquals(new Vector2i(32, 64), base.getAnchor());
        assertEquals(Set.of("hmbm-banner-poi", "hmbm-banner-blue"), base.getStyleClasses());
        POIMarker camp = marker("front_4_64_0");
        assertEquals("<b>Camp</b><br>By the river", camp.getDetail());
        assertEquals("svg 64x64 tint #B02E26 from png", icon(camp));

        host.breakBlock(POS);
        assertEquals(Set.of("front_4_64_0"), host.markers().keySet());
    }

    @Test
    void signBeingEditedWaitsAndLosesItsMarkerWhenTheHeaderGoes() {
        SignBlockEntity sign = host.placeSign(alex, POS, Blocks.OAK_SIGN, "[poi]", "Home");
        tickPastDelay();
        // While a player is the sign's editor, rescans keep the old marker even though the header
        // was removed.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(alex, POS));
        sign.setAllowedPlayerEditor(alex.getUUID());
        sign.setText(ExampleHost.text("Just a sign"), true);
        tickPastDelay();
        assertEquals(Set.of("front_0_64_0"), host.markers().keySet());

        sign.setAllowedPlayerEditor(null);
        tickPastDelay();
        assertTrue(host.markers().isEmpty());
        // Clearing the editor lets the rescan drop the POI. The force update then finds 0 entries,
        // so the saved entry is gone too.
        assertEquals(List.of("Force update completed. Synced 0 POI entries."), forceUpdate());
    }

    @Test
    void bothSidesOfASignAreSeparatePois() {
        // A bare header with blank lines gets the label "POI", the plain asset path and the
        // default style class. The back side's style_3 has no wool below it, so it has no tint.
        SignBlockEntity sign = host.placeSign(alex, POS, Blocks.OAK_SIGN, "[poi]", "", "");
        sign.setText(ExampleHost.text("[poi]:style_3", "Back"), false);
        tickPastDelay();

        POIMarker front = marker("front_0_64_0");
        assertEquals("POI", front.getLabel());
        assertEquals("assets/poi.svg", front.getIconAddress());
        assertEquals(Set.of("hmbm-style-default"), front.getStyleClasses());
        POIMarker back = marker("back_0_64_0");
        assertEquals("Back", back.getLabel());
        assertEquals("svg 32x32 from png", icon(back));
        assertEquals(Set.of("hmbm-style-3"), back.getStyleClasses());
    }

    @Test
    void playerLimitRefusesNewPoisAndTellsTheOwner() {
        // With a limit of 1, Alex's second sign is refused and she is told, while her first POI
        // stays.
        Config.SIGN_POI_PLAYER_LIMIT.set(1);
        host.placeSign(alex, POS, Blocks.OAK_SIGN, "[poi]", "First");
        tickPastDelay();
        host.placeSign(alex, OTHER, Blocks.OAK_SIGN, "[poi]", "Second");
        tickPastDelay();

        assertEquals(Set.of("front_0_64_0"), host.markers().keySet());
        assertEquals(List.of("POI limit reached (1). Remove old POI signs."), alex.getReceivedMessages());
    }

    @Test
    void whitelistAllowsListedBlockIdsAndTagsOnly() {
        Config.SIGN_POI_WHITELIST_ENABLED.set(true);
        // The invalid entry is ignored without blocking the others, and the "#" entry matches the
        // oak wall sign by tag. The spruce sign matches neither entry, so it gets no marker.
        Config.SIGN_POI_WHITELIST_BLOCKS.set(List.of("Not A Block!", "minecraft:oak_sign", "#minecraft:wall_signs"));
        host.placeSign(alex, POS, Blocks.OAK_SIGN, "[poi]");
        host.placeSign(alex, OTHER, Blocks.OAK_WALL_SIGN, "[poi]");
        host.placeSign(alex, new BlockPos(8, 64, 0), Blocks.SPRUCE_SIGN, "[poi]");
        tickPastDelay();

        assertEquals(Set.of("front_0_64_0", "front_4_64_0"), host.markers().keySet());
    }

    @Test
    void poiMadeWithoutBlueMapAppearsOnceBlueMapLoads() throws Exception {
        // A POI made while BlueMap is absent is still saved. Its marker appears within 100 ticks
        // once BlueMap is registered.
        BlueMapAPI.unregisterInstance(host.blueMap);
        host.placeSign(alex, POS, Blocks.OAK_SIGN, "[poi]", "Home");
        tickPastDelay();
        assertTrue(host.markers().isEmpty());
        assertEquals(List.of("BlueMap API is unavailable right now."), forceUpdate());

        BlueMapAPI.registerInstance(host.blueMap);
        host.tick(100);
        assertEquals("Home", marker("front_0_64_0").getLabel());
    }

    @Test
    void forceUpdateRebuildsMarkersFromSavedData() throws Exception {
        host.placeSign(alex, POS, Blocks.OAK_SIGN, "[poi]", "Home");
        tickPastDelay();
        // Clearing all marker sets models markers that were lost; force_update rebuilds them from
        // saved data.
        host.map.getMarkerSets().clear();

        assertEquals(List.of("Force update completed. Synced 1 POI entries."), forceUpdate());
        assertEquals("Home", marker("front_0_64_0").getLabel());
    }

    @Test
    void poisOutliveARestartOfTheServer() {
        host.placeSign(alex, POS, Blocks.OAK_SIGN, "[poi]", "Home", "Near spawn");
        tickPastDelay();
        // Writes the dirty saved data to disk before the old host is closed.
        host.level.getDataStorage().save();
        host.close();

        host = new ExampleHost(folder);
        // Put down with no event, as in a loaded world. start() alone is enough to bring the
        // marker back.
        host.putSign(POS, Blocks.OAK_SIGN, "[poi]", "Home", "Near spawn");
        host.start();
        assertEquals("<b>Home</b><br>Near spawn", marker("front_0_64_0").getDetail());
        SignPoiSavedData data = host.level.getDataStorage().computeIfAbsent(SignPoiSavedData.factory(), "hmbm_sign_poi");
        // The owner read back from storage is the Alex of the first host.
        assertEquals(alex.getUUID(), data.allEntries().get(0).owner());
    }

    @Test
    void assetsFolderGetsTheDefaultsAndKeepsFilesAlreadyThere() throws Exception {
        host.close();
        Path assets = folder.resolve("second/bluemap-web/assets/hmbm-poi");
        Files.createDirectories(assets);
        byte[] ownIcon = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 32, 0, 0, 0, 32};
        // A file already present under one of the default names must survive start() byte for
        // byte.
        Files.write(assets.resolve("compass_00.png"), ownIcon);
        host = new ExampleHost(folder.resolve("second"));
        host.start();
        alex = host.join("Alex", false);

        try (var files = Files.list(assets)) {
            // Fifteen files in all: the kept file plus the defaults that were missing.
            assertEquals(15, files.count());
        }
        assertArrayEquals(ownIcon, Files.readAllBytes(assets.resolve("compass_00.png")));
        host.placeSign(alex, POS, Blocks.OAK_SIGN, "[poi]:style_0");
        tickPastDelay();
        assertEquals(new Vector2i(32, 64), marker("front_0_64_0").getAnchor());
    }

    /**
     * Steve's earlier messages are cleared first, so the returned list holds only this command's
     * replies.
     */
    private List<String> forceUpdate() {
        steve.getReceivedMessages().clear();
        try {
            run(steve.createCommandSourceStack(), "bluemap-marks force_update");
        } catch (Exception exception) {
            throw new AssertionError(exception);
        }
        return steve.getReceivedMessages();
    }
}
