/*
 * Builds a whole server around the mod in one process: a MinecraftServer whose overworld lives
 * under a folder, a BlueMapAPI with one map of that level registered as the current instance, and
 * the HMBM mod built with its own container. Callers must call start() before anything else,
 * because it fills the shared dispatcher and runs the first tick. They then join players and use
 * putSign, placeSign, placeBanner, breakBlock and tick, which change the level and post the
 * NeoForge events a running server would post. markers() and describeIcon read back what ended up
 * on the map, and close() detaches the mod and BlueMap so another host can be built in the same
 * JVM.
 */
package soltano.hmbm.example;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.markers.Marker;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.POIMarker;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import soltano.hmbm.Config;
import soltano.hmbm.HMBM;

/**
 * Plays the part of Minecraft and BlueMap for the mod, on the stand-ins in stubs/: a server with an
 * overworld kept in a folder, a BlueMap with one map of it and a web root, and the mod constructed and
 * its commands registered as the loader and the server do. The tests join the mod through it too.
 */
public final class ExampleHost implements AutoCloseable {
    /**
     * Finds the first width/height pair written with single quotes; describeIcon turns groups 1
     * and 2 into "WxH".
     */
    private static final Pattern SVG_SIZE = Pattern.compile("width='(\\d+)' height='(\\d+)'");
    /**
     * Takes the first fill colour, as word characters after '#', for the "tint" part of
     * describeIcon.
     */
    private static final Pattern SVG_FILL = Pattern.compile("fill='#(\\w+)'");

    public final MinecraftServer server;
    public final ServerLevel level;
    public final BlueMapAPI blueMap;
    public final BlueMapMap map;
    /**
     * HMBM registers its configs on this container; CommandsTest checks that the COMMON slot holds
     * Config.SPEC.
     */
    public final ModContainer container = new ModContainer();
    /**
     * Filled by the RegisterCommandsEvent that start() posts, and used by run() and the tests to
     * execute and complete commands.
     */
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    /**
     * Kept so that close() can take this mod's handlers off the global bus.
     */
    private final HMBM mod;

    /** A server on the world kept in the given folder, with BlueMap present and the mod loaded. */
    public ExampleHost(Path folder) {
        // The world goes under "world" and the BlueMap web root under "bluemap-web". SignPoiTest
        // builds "second/bluemap-web/assets/hmbm-poi" from the same layout.
        server = new MinecraftServer(folder.resolve("world"));
        level = server.overworld();
        blueMap = new BlueMapAPI(folder.resolve("bluemap-web"));
        map = blueMap.addMap("world", level);
        // BlueMap is registered before the mod is constructed, so it is present from the first
        // moment. Tests unregister it and register it again to model BlueMap loading later.
        BlueMapAPI.registerInstance(blueMap);
        // The mod gets a fresh mod event bus built here; only the global NeoForge.EVENT_BUS
        // carries the server events below.
        mod = new HMBM(BusBuilder.builder().build(), container);
    }

    /** The server starts: commands are registered and it ticks once before any player can join. */
    public void start() {
        // Commands exist in the dispatcher only after this event, so run() and completion fail
        // before start().
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        // In the restart test, a sign put down before start() already has its marker after this
        // single tick.
        tick(1);
    }

    public ServerPlayer join(String name, boolean op) {
        // nameUUIDFromBytes is deterministic, so the same name always gives the same UUID in every
        // host.
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        server.getPlayerList().placeNewPlayer(player);
        if (op) {
            server.getPlayerList().op(player.getGameProfile());
        }
        return player;
    }

    /** A sign with the given front lines stands at pos, as in a world loaded from disk. */
    public SignBlockEntity putSign(BlockPos pos, Block block, String... frontLines) {
        // Flag 3 is the vanilla pair of flags for a neighbour update and a client sync. No event
        // is posted here, which matches a block that was already in the saved world.
        level.setBlock(pos, block.defaultBlockState(), 3);
        SignBlockEntity sign = new SignBlockEntity(pos);
        sign.setText(text(frontLines), true);
        level.setBlockEntity(sign);
        return sign;
    }

    /** A player places a sign and writes its front lines. */
    public SignBlockEntity placeSign(ServerPlayer player, BlockPos pos, Block block, String... frontLines) {
        SignBlockEntity sign = putSign(pos, block, frontLines);
        // The place event is posted only after the text is written, so anything handling it
        // already sees the final lines.
        NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(player, level, pos, block.defaultBlockState()));
        return sign;
    }

    /** A player places a banner that was renamed in an anvil. */
    public void placeBanner(ServerPlayer player, BlockPos pos, Block block, String name) {
        level.setBlock(pos, block.defaultBlockState(), 3);
        // The anvil name becomes the banner's custom name component. A "\n" inside it is passed
        // through unchanged.
        level.setBlockEntity(new BannerBlockEntity(pos, Component.literal(name)));
        NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(player, level, pos, block.defaultBlockState()));
    }

    public void breakBlock(BlockPos pos) {
        // The break event goes out before the block is removed, so handlers can still read the
        // block state and its block entity.
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, level.getBlockState(pos)));
        level.removeBlock(pos, false);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Each pass is one server tick. SignPoiTest relies on exact counts: one tick short of
            // the rescan delay shows no marker, and one more tick shows it.
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
    }

    /** The markers of the mod's marker set on the map, by id. */
    public Map<String, Marker> markers() {
        // A missing set gives an empty map. Per SignPoiTest, the set disappears once its last POI
        // is broken.
        MarkerSet set = map.getMarkerSets().get("hmbm_sign_poi");
        return set == null ? Map.of() : set.getMarkers();
    }

    public static SignText text(String... lines) {
        SignText text = new SignText();
        for (int i = 0; i < lines.length; i++) {
            // setMessage returns a new SignText, so the result must be reassigned or the line is
            // lost. Lines not given keep their default content.
            text = text.setMessage(i, Component.literal(lines[i]));
        }
        return text;
    }

    /** Size and tint of an SVG data-URL icon, e.g. "svg 24x24 tint #B02E26". */
    public static String describeIcon(String iconAddress) {
        String prefix = "data:image/svg+xml;base64,";
        if (!iconAddress.startsWith(prefix)) {
            // Addresses that are not base64 SVG data URLs come back unchanged, e.g.
            // "assets/poi.svg".
            return iconAddress;
        }
        String svg = new String(Base64.getDecoder().decode(iconAddress.substring(prefix.length())), StandardCharsets.UTF_8);
        Matcher size = SVG_SIZE.matcher(svg);
        Matcher fill = SVG_FILL.matcher(svg);
        // Yields, for example, "svg 64x64 tint #3C44AA from png". A missing fill drops the tint
        // part ("svg 32x32 from png"), a missing size gives "svg ?", and "from png" means the SVG
        // embeds a PNG data URL.
        return "svg " + (size.find() ? size.group(1) + "x" + size.group(2) : "?")
                + (fill.find() ? " tint #" + fill.group(1) : "")
                + (svg.contains("data:image/png") ? " from png" : "");
    }

    @Override
    public void close() {
        // Without this, a closed host's mod would still react to events posted by the next host
        // built in the same JVM, as in every test.
        NeoForge.EVENT_BUS.unregister(mod);
        BlueMapAPI.unregisterInstance(blueMap);
    }

    /** Arguments, both optional: the sign's lines joined by '|', and the banner's name ("\n" starts its description). */
    public static void main(String[] args) throws Exception {
        // split takes a regex, so the '|' separator must be escaped.
        String[] signLines = (args.length > 0 ? args[0] : "[poi]:style_0|Home|Near the|spawn").split("\\|");
        // A typed backslash-n becomes a real newline. Per SignPoiTest, the text after it becomes
        // the banner's description.
        String bannerName = (args.length > 1 ? args[1] : "[poi] Base").replace("\\n", "\n");
        Path folder = Files.createTempDirectory("hmbm-example");
        try (ExampleHost host = new ExampleHost(folder)) {
            host.start();
            ServerPlayer steve = host.join("Steve", true);
            ServerPlayer alex = host.join("Alex", false);
            BlockPos signPos = new BlockPos(0, 64, 0);
            host.level.setBlock(signPos.below(), Blocks.RED_WOOL.defaultBlockState(), 3);
            host.placeSign(alex, signPos, Blocks.OAK_SIGN, signLines);
            BlockPos bannerPos = new BlockPos(8, 64, 8);
            host.placeBanner(steve, bannerPos, Blocks.BLUE_BANNER, bannerName);
            // Ticks one past the rescan delay so that both placements have been scanned.
            host.tick(Config.SIGN_POI_RESCAN_DELAY_TICKS.get() + 1);
            Path assets = host.blueMap.getWebApp().getWebRoot().resolve(Config.SIGN_POI_ASSETS_DIRECTORY.get());
            try (var files = Files.list(assets)) {
                System.out.println("Assets folder " + assets + " holds " + files.count() + " files");
            }
            host.printMarkers();

            // A scripted mix of allowed and refused uses. Refusals by permission print as
            // "refused", while the commands' own refusals go to the source as messages.
            host.run("Alex", alex.createCommandSourceStack(), "bluemap-hide");
            host.run("Steve", steve.createCommandSourceStack(), "bluemap-show Alex");
            host.run("Console", host.server.createCommandSourceStack(), "bluemap-hide Steve");
            host.run("Alex", alex.createCommandSourceStack(), "bluemap-show Steve");
            host.run("Steve", steve.createCommandSourceStack(), "bluemap-show Nobody");
            host.run("Console", host.server.createCommandSourceStack(), "bluemap-hide");
            System.out.println("Steve is offered for 'bluemap-hide ': "
                    + host.dispatcher.getCompletionSuggestions("bluemap-hide ", steve.createCommandSourceStack()).get().getList());
            System.out.println("On the web map: Steve " + (host.blueMap.getWebApp().getPlayerVisibility(steve.getUUID()) ? "shown" : "hidden")
                    + ", Alex " + (host.blueMap.getWebApp().getPlayerVisibility(alex.getUUID()) ? "shown" : "hidden"));

            host.run("Alex", alex.createCommandSourceStack(), "bluemap-marks");
            host.run("Alex", alex.createCommandSourceStack(), "bluemap-marks force_update");
            host.run("Steve", steve.createCommandSourceStack(), "bluemap-marks force_update");

            System.out.println("The sign and the banner are broken.");
            host.breakBlock(signPos);
            host.breakBlock(bannerPos);
            host.printMarkers();
        }
    }

    /**
     * Syntax errors are printed instead of thrown, so the script in main carries on after a
     * refused command.
     */
    private void run(String who, CommandSourceStack source, String command) {
        System.out.println(who + " runs /" + command);
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException exception) {
            System.out.println("  refused: " + exception.getMessage());
        }
    }

    private void printMarkers() {
        System.out.println("Markers on map '" + map.getId() + "': " + markers().size());
        markers().forEach((id, marker) -> {
            // The cast assumes every marker in the mod's set is a POIMarker.
            POIMarker poi = (POIMarker) marker;
            System.out.println("  " + id + " '" + poi.getLabel() + "' at " + poi.getPosition() + " detail=" + poi.getDetail()
                    + " icon=" + describeIcon(poi.getIconAddress()) + " anchor=" + poi.getAnchor() + " classes=" + poi.getStyleClasses());
        });
    }
}
