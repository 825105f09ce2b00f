/*
 * Turns signs whose first line is a "[poi]" header, and banners whose custom name starts with
 * "[poi]", into BlueMap POI markers, and keeps a saved-data entry for each one keyed by dimension,
 * position and sign side. Callers queue a position with schedulePoiRescan. Each tick advances a
 * counter, prepares the icon folder, retries a full rebuild from saved data when a flag is set,
 * and then processes due positions by reading the block and either upserting or removing both the
 * marker and its saved entry. All state is static and is reset when tick sees a different server
 * instance. Icons are base64 SVG data URLs that wrap PNG assets, optionally tinted by a wool block
 * under the sign.
 */
package soltano.hmbm;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.POIMarker;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;

public final class SignPoiService {
    /**
     * Matches the whole trimmed first sign line: either "[poi]" alone or "[poi]:style_N",
     * case-insensitive, with the digits captured. For example "[POI]:style_2" gives group 1 = "2",
     * while "[poi] extra" does not match.
     */
    private static final Pattern POI_HEADER_PATTERN = Pattern.compile("^\\[poi](?::style_(\\d+))?$", Pattern.CASE_INSENSITIVE);
    /**
     * Matches "[poi]", optionally followed by one or more colons or whitespace and then a captured
     * remainder. DOTALL lets the remainder span line breaks, so parseBannerName can later split it
     * into a title and a description.
     */
    private static final Pattern BANNER_POI_PATTERN = Pattern.compile(
            "^\\[poi\\](?:[:\\s]+(.*))?$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );

    private static final String MARKER_SET_ID = "hmbm_sign_poi";
    private static final String MARKER_SET_LABEL = "HMBM POI";
    /**
     * Minimum gap between full-rebuild attempts while needsFullResync is set, which is five
     * seconds at the normal 20 ticks per second.
     */
    private static final int RESYNC_INTERVAL_TICKS = 100;
    /**
     * Pixel size that scaledIconSize multiplies by a scale factor. For example, a scale of 1.5
     * gives 18 px for the wool fallback circle.
     */
    private static final int BASE_CUSTOM_ICON_SIZE = 12;
    /**
     * Used when the configured folder is blank. A relative path like this one is resolved against
     * BlueMap's web root.
     */
    private static final String DEFAULT_ASSETS_FOLDER = "assets/hmbm-poi";
    private static final String BUNDLED_ASSETS_PREFIX = "assets/hmbm/poi_defaults/";
    /**
     * Files copied out of the mod resources into the asset folder when they are not already there.
     * They are also the classpath fallback for loadAssetBytes.
     */
    private static final List<String> BUNDLED_DEFAULT_ASSETS = List.of(
            "compass_00.png",
            "recovery_compass_00.png",
            "map.png",
            "glass_bottle.png",
            "white_banner.png",
            "red_x.png",
            "clock_00.png",
            "spyglass.png",
            "ender_pearl.png",
            "name_tag.png",
            "book.png",
            "writable_book.png",
            "enchanted_book.png",
            "totem_of_undying.png",
            "nether_star.png"
    );

    /**
     * Dye name to RGB hex without '#'. Keys must equal the prefix of "<colour>_wool" block ids for
     * woolColorBelow to match, and banner dye names for the banner fallback tint.
     */
    private static final Map<String, String> WOOL_COLOR_HEX = Map.ofEntries(
            Map.entry("white", "F9FFFE"),
            Map.entry("orange", "F9801D"),
            Map.entry("magenta", "C74EBD"),
            Map.entry("light_blue", "3AB3DA"),
            Map.entry("yellow", "FED83D"),
            Map.entry("lime", "80C71F"),
            Map.entry("pink", "F38BAA"),
            Map.entry("gray", "474F52"),
            Map.entry("light_gray", "9D9D97"),
            Map.entry("cyan", "169C9C"),
            Map.entry("purple", "8933B8"),
            Map.entry("blue", "3C44AA"),
            Map.entry("brown", "835432"),
            Map.entry("green", "5C7C15"),
            Map.entry("red", "B02E26"),
            Map.entry("black", "1D1D21")
    );

    /**
     * Counts ticks since tick() last saw a new server instance. Pending due times and
     * nextResyncTick are measured against it, not against world time.
     */
    private static long serverTick = 0L;
    private static MinecraftServer activeServer = null;
    /**
     * Set whenever a marker change could not reach BlueMap (no API, or no BlueMap world for the
     * level), because markers and saved data may then differ. It starts true so the first tick
     * rebuilds everything.
     */
    private static boolean needsFullResync = true;
    private static long nextResyncTick = 0L;

    /**
     * Keyed by dimension and position, so scheduling the same block again replaces the earlier
     * player and due time instead of adding a duplicate. tick() iterates this map and removes from
     * it.
     */
    private static final Map<PendingKey, PendingEntry> PENDING = new ConcurrentHashMap<>();
    /**
     * Filenames already reported as missing, so each missing asset is logged once. It is cleared
     * when the asset folder or the server changes.
     */
    private static final Set<String> MISSING_ASSET_WARNED = new HashSet<>();
    private static Path customAssetsDirectory = null;
    /**
     * True once the bundled defaults have been copied into the current customAssetsDirectory. It
     * is reset whenever that directory changes.
     */
    private static boolean bundledAssetsCopied = false;

    private SignPoiService() {}

    /**
     * Accepts only SignBlock states while signs are enabled. With the whitelist on, an empty list
     * rejects every sign, entries starting with "#" are matched as block tags, and other entries
     * are matched against the block's registry id. Blank or unparsable entries are skipped rather
     * than failing.
     */
    public static boolean isAllowedSign(BlockState state) {
        if (state == null) {
            return false;
        }
        if (!Config.SIGNS_ENABLED.get()) {
            return false;
        }

        if (!(state.getBlock() instanceof SignBlock)) {
            return false;
        }

        if (!Config.SIGN_POI_WHITELIST_ENABLED.get()) {
            return true;
        }

        List<? extends String> whitelist = Config.SIGN_POI_WHITELIST_BLOCKS.get();
        if (whitelist.isEmpty()) {
            return false;
        }

        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        for (String entry : whitelist) {
            if (entry == null || entry.isBlank()) {
                continue;
            }

            String trimmed = entry.trim();
            // A "#" entry is read as "#namespace:path". Whitespace after the "#" is trimmed before
            // parsing.
            if (trimmed.startsWith("#")) {
                ResourceLocation tagLoc = ResourceLocation.tryParse(trimmed.substring(1).trim());
                if (tagLoc == null) {
                    continue;
                }
                if (state.is(TagKey.create(Registries.BLOCK, tagLoc))) {
                    return true;
                }
            } else {
                ResourceLocation idLoc = ResourceLocation.tryParse(trimmed);
                if (idLoc != null && idLoc.equals(blockId)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Banners have no whitelist. Any AbstractBannerBlock qualifies while banners are enabled.
     */
    public static boolean isBanner(BlockState state) {
        if (state == null) {
            return false;
        }
        if (!Config.BANNERS_ENABLED.get()) {
            return false;
        }
        return state.getBlock() instanceof AbstractBannerBlock;
    }

    public static boolean isPoiSource(BlockState state) {
        return isAllowedSign(state) || isBanner(state);
    }

    /**
     * Only queues work. The due tick is the current counter plus the configured delay, so at tick
     * 500 with a delay of 10 the block is processed on the first tick where serverTick is at least
     * 510. immutable() keeps the key stable if the caller later reuses a mutable position.
     */
    public static void schedulePoiRescan(ServerPlayer player, ServerLevel level, BlockPos pos) {
        if (!Config.SIGN_POI_ENABLED.get()) {
            return;
        }

        PENDING.put(
                new PendingKey(level.dimension(), pos.immutable()),
                new PendingEntry(player.getUUID(), serverTick + Config.SIGN_POI_RESCAN_DELAY_TICKS.get())
        );
    }

    /**
     * Signs and banners share one queue, so this simply forwards to schedulePoiRescan.
     */
    public static void scheduleSignRescan(ServerPlayer player, ServerLevel level, BlockPos pos) {
        schedulePoiRescan(player, level, pos);
    }

    /**
     * Clears the pending entry, both side markers (banner markers use the front id), and both
     * saved entries. Any marker removal that could not reach BlueMap sets needsFullResync.
     */
    public static void removePoi(ServerLevel level, BlockPos pos) {
        PENDING.remove(new PendingKey(level.dimension(), pos.immutable()));

        if (!removeMarker(level, pos, true)) {
            needsFullResync = true;
        }
        if (!removeMarker(level, pos, false)) {
            needsFullResync = true;
        }

        MinecraftServer server = level.getServer();
        if (server == null) {
            return;
        }

        SignPoiSavedData data = getSavedData(server);
        data.remove(dataKey(level, pos, true));
        data.remove(dataKey(level, pos, false));
    }

    public static void removeSignPoi(ServerLevel level, BlockPos pos) {
        removePoi(level, pos);
    }

    /**
     * Meant to run once per server tick. The order is: reset state for a new server, advance the
     * counter, make sure the asset folder exists before icons are built, run any due full rebuild,
     * then handle due pending positions.
     */
    public static void tick(MinecraftServer server) {
        if (activeServer != server) {
            activeServer = server;
            serverTick = 0L;
            needsFullResync = true;
            nextResyncTick = 0L;
            PENDING.clear();
            customAssetsDirectory = null;
            bundledAssetsCopied = false;
            MISSING_ASSET_WARNED.clear();
        }

        serverTick++;
        prepareCustomAssetDirectory();
        tryResyncFromSavedData(server);

        // While the feature is disabled, queued positions stay in PENDING and are handled once it
        // is enabled again.
        if (PENDING.isEmpty() || !Config.SIGN_POI_ENABLED.get()) {
            return;
        }

        // Due entries are removed and collected first. processPoi can put entries back into
        // PENDING for a sign still being edited, and this keeps those writes out of the iteration.
        List<Map.Entry<PendingKey, PendingEntry>> toProcess = new ArrayList<>();
        Iterator<Map.Entry<PendingKey, PendingEntry>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<PendingKey, PendingEntry> pending = it.next();
            if (pending.getValue().processAtTick <= serverTick) {
                toProcess.add(pending);
                it.remove();
            }
        }

        for (Map.Entry<PendingKey, PendingEntry> pending : toProcess) {
            ServerLevel level = server.getLevel(pending.getKey().dimension);
            // The dimension is not currently loaded. The entry has already been removed from
            // PENDING, so it is dropped.
            if (level == null) {
                continue;
            }
            processPoi(server, level, pending.getKey().pos, pending.getValue().playerUuid);
        }
    }

    /**
     * The list position of each name equals the N that a sign selects with "[poi]:style_N".
     * Directory parts are stripped, as resolveCustomAssetIcon does.
     */
    public static List<String> getConfiguredStyleFileNames() {
        return Config.SIGN_POI_STYLE_ASSETS.get().stream()
                .map(SignPoiService::extractFileName)
                .toList();
    }

    /**
     * Returns -1 when BlueMap is absent. Otherwise it rebuilds at once, clears the resync flag,
     * postpones the next automatic attempt, and returns the number of saved entries left after the
     * rebuild has pruned stale ones.
     */
    public static int forceUpdateNow(MinecraftServer server) {
        if (BlueMapAPI.getInstance().isEmpty()) {
            return -1;
        }

        prepareCustomAssetDirectory();
        rebuildFromSavedData(server);
        needsFullResync = false;
        nextResyncTick = serverTick + RESYNC_INTERVAL_TICKS;
        return getSavedData(server).allEntries().size();
    }

    /**
     * Chooses the path by the block that is there now. An allowed sign processes each side, a
     * banner goes to processBanner, and anything else (a broken or replaced block, or a disallowed
     * sign) loses its markers and saved entries.
     */
    private static void processPoi(MinecraftServer server, ServerLevel level, BlockPos pos, UUID actorUuid) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof SignBlock) {
            if (!isAllowedSign(state) || !(level.getBlockEntity(pos) instanceof SignBlockEntity sign)) {
                removePoi(level, pos);
                return;
            }

            // The sign is still being edited; check it again later.
            if (sign.getPlayerWhoMayEdit() != null) {
                PENDING.put(
                        new PendingKey(level.dimension(), pos.immutable()),
                        new PendingEntry(actorUuid, serverTick + Config.SIGN_POI_RESCAN_DELAY_TICKS.get())
                );
                return;
            }

            // Each side is independent: its own header decides whether it has a marker, and its
            // saved entry differs only by the frontSide flag.
            processSide(server, level, pos, sign.getFrontText(), true, actorUuid);
            processSide(server, level, pos, sign.getBackText(), false, actorUuid);
        } else if (state.getBlock() instanceof AbstractBannerBlock) {
            if (!isBanner(state) || !(level.getBlockEntity(pos) instanceof BannerBlockEntity banner)) {
                removePoi(level, pos);
                return;
            }

            processBanner(server, level, pos, state, banner, actorUuid);
        } else {
            removePoi(level, pos);
        }
    }

    /**
     * Handles a banner as a single POI stored under the front-side key. A missing name or a name
     * that is not a POI removes the marker and the entry. For an existing entry the stored owner
     * is kept, so another player's rename neither transfers it nor counts against that player's
     * limit.
     */
    private static void processBanner(
            MinecraftServer server,
            ServerLevel level,
            BlockPos pos,
            BlockState state,
            BannerBlockEntity banner,
            UUID actorUuid
    ) {
        Component customNameComponent = banner.getCustomName();
        if (customNameComponent == null) {
            if (!removeMarker(level, pos, true)) {
                needsFullResync = true;
            }
            getSavedData(server).remove(dataKey(level, pos, true));
            return;
        }

        ParsedPoi poi = parseBannerName(customNameComponent.getString());
        if (poi == null) {
            if (!removeMarker(level, pos, true)) {
                needsFullResync = true;
            }
            getSavedData(server).remove(dataKey(level, pos, true));
            return;
        }

        SignPoiSavedData data = getSavedData(server);
        SignPoiSavedData.MarkerKey key = dataKey(level, pos, true);
        SignPoiSavedData.PoiEntry existing = data.get(key);
        UUID owner = existing != null ? existing.owner() : actorUuid;

        // The limit is only checked when creating a new entry. When it is reached, nothing is
        // stored or drawn and the acting player is told.
        if (existing == null && isLimitReached(data, owner)) {
            notifyPlayerLimitReached(server, actorUuid);
            return;
        }

        // The saved entry is written even when BlueMap is unavailable. The set flag then lets the
        // next rebuild create the marker from it.
        if (!upsertBannerMarker(level, pos, state, poi.title, poi.description)) {
            needsFullResync = true;
        }

        data.put(new SignPoiSavedData.PoiEntry(
                key,
                owner,
                poi.title,
                poi.description
        ));
    }

    private static void processSide(
            MinecraftServer server,
            ServerLevel level,
            BlockPos pos,
            SignText text,
            boolean frontSide,
            UUID actorUuid
    ) {
        List<String> lines = extractLines(text);
        // extractLines always returns four elements, so index 0 is the first sign line.
        ParsedHeader header = parseHeader(lines.get(0));
        if (header == null) {
            if (!removeMarker(level, pos, frontSide)) {
                needsFullResync = true;
            }

            getSavedData(server).remove(dataKey(level, pos, frontSide));
            return;
        }

        ParsedPoi poi = parsePoiLines(lines);
        if (poi == null) {
            if (!removeMarker(level, pos, frontSide)) {
                needsFullResync = true;
            }

            getSavedData(server).remove(dataKey(level, pos, frontSide));
            return;
        }

        SignPoiSavedData data = getSavedData(server);
        SignPoiSavedData.MarkerKey key = dataKey(level, pos, frontSide);
        SignPoiSavedData.PoiEntry existing = data.get(key);
        UUID owner = existing != null ? existing.owner() : actorUuid;

        if (existing == null && isLimitReached(data, owner)) {
            notifyPlayerLimitReached(server, actorUuid);
            return;
        }

        // The style index goes only into the marker. The saved entry keeps no style, so
        // rebuildFromSavedData re-reads it from the sign text.
        if (!upsertMarker(level, pos, frontSide, poi.title, poi.description, header.styleIndex)) {
            needsFullResync = true;
        }

        data.put(new SignPoiSavedData.PoiEntry(
                key,
                owner,
                poi.title,
                poi.description
        ));
    }

    /**
     * Recreates every marker from saved data by reloading each block and re-parsing its text or
     * name. It drops entries whose level is not loaded, whose block changed, or whose text no
     * longer forms a POI, and rewrites entries whose title or description changed while keeping
     * the owner. Player limits are not checked here.
     */
    private static void rebuildFromSavedData(MinecraftServer server) {
        SignPoiSavedData data = getSavedData(server);

        for (SignPoiSavedData.PoiEntry entry : data.allEntries()) {
            SignPoiSavedData.MarkerKey key = entry.key();
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, key.dimension()));
            if (level == null) {
                data.remove(key);
                continue;
            }

            BlockPos pos = new BlockPos(key.x(), key.y(), key.z());
            BlockState state = level.getBlockState(pos);
            // The side to read comes from the saved key, so front and back entries of one sign are
            // rebuilt separately.
            if (state.getBlock() instanceof SignBlock) {
                if (!isAllowedSign(state) || !(level.getBlockEntity(pos) instanceof SignBlockEntity sign)) {
                    removeMarker(level, pos, key.frontSide());
                    data.remove(key);
                    continue;
                }

                SignText sideText = key.frontSide() ? sign.getFrontText() : sign.getBackText();
                List<String> lines = extractLines(sideText);
                ParsedHeader header = parseHeader(lines.get(0));
                ParsedPoi poi = parsePoiLines(lines);
                if (header == null || poi == null) {
                    removeMarker(level, pos, key.frontSide());
                    data.remove(key);
                    continue;
                }

                upsertMarker(level, pos, key.frontSide(), poi.title, poi.description, header.styleIndex);

                // The entry is rewritten only when its text changed, which avoids a put for every
                // unchanged entry on each rebuild.
                if (!entry.title().equals(poi.title) || !entry.description().equals(poi.description)) {
                    data.put(new SignPoiSavedData.PoiEntry(
                            key,
                            entry.owner(),
                            poi.title,
                            poi.description
                    ));
                }
            } else if (state.getBlock() instanceof AbstractBannerBlock) {
                // processBanner always writes frontSide = true, so the marker removed here is the
                // same front id that upsertBannerMarker uses.
                if (!isBanner(state) || !(level.getBlockEntity(pos) instanceof BannerBlockEntity banner)) {
                    removeMarker(level, pos, key.frontSide());
                    data.remove(key);
                    continue;
                }

                Component customNameComponent = banner.getCustomName();
                if (customNameComponent == null) {
                    removeMarker(level, pos, key.frontSide());
                    data.remove(key);
                    continue;
                }

                ParsedPoi poi = parseBannerName(customNameComponent.getString());
                if (poi == null) {
                    removeMarker(level, pos, key.frontSide());
                    data.remove(key);
                    continue;
                }

                upsertBannerMarker(level, pos, state, poi.title, poi.description);

                if (!entry.title().equals(poi.title) || !entry.description().equals(poi.description)) {
                    data.put(new SignPoiSavedData.PoiEntry(
                            key,
                            entry.owner(),
                            poi.title,
                            poi.description
                    ));
                }
            } else {
                removeMarker(level, pos, key.frontSide());
                data.remove(key);
            }
        }
    }

    /**
     * A single store in the overworld's data storage holds the entries for all dimensions, since
     * each key carries its dimension id. The store is created on first use.
     */
    private static SignPoiSavedData getSavedData(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                SignPoiSavedData.factory(),
                "hmbm_sign_poi"
        );
    }

    /**
     * Returns false only when the BlueMap API or the BlueMap world for this level is unavailable.
     * Otherwise it puts the marker into every map of that world, replacing any marker with the
     * same id, and returns true even if no map matched. The marker sits at the block centre (+0.5
     * on each axis).
     */
    private static boolean upsertMarker(
            ServerLevel level,
            BlockPos pos,
            boolean frontSide,
            String title,
            String description,
            int styleIndex
    ) {
        Optional<BlueMapAPI> apiOptional = BlueMapAPI.getInstance();
        if (apiOptional.isEmpty()) {
            return false;
        }

        BlueMapAPI api = apiOptional.get();
        Optional<BlueMapWorld> worldOptional = api.getWorld(level);
        if (worldOptional.isEmpty()) {
            return false;
        }

        BlueMapWorld world = worldOptional.get();

        for (BlueMapMap map : api.getMaps()) {
            if (!map.getWorld().equals(world)) {
                continue;
            }

            // Creates the shared set on first use, visible by default and toggleable. removeMarker
            // deletes it again once it is empty.
            MarkerSet markerSet = map.getMarkerSets().computeIfAbsent(
                    MARKER_SET_ID,
                    id -> MarkerSet.builder()
                            .label(MARKER_SET_LABEL)
                            .toggleable(true)
                            .defaultHidden(false)
                            .build()
            );

            // The title is HTML-escaped for the label. The detail popup gets the escaped title
            // plus description from buildDetailHtml.
            POIMarker.Builder markerBuilder = POIMarker.builder()
                .label(escapeHtml(title))
                    .detail(buildDetailHtml(title, description))
                    .position(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);

            applyStyle(markerBuilder, level, pos, styleIndex);

            markerSet.put(markerId(pos, frontSide), markerBuilder.build());
        }

        return true;
    }

    /**
     * Same flow as upsertMarker, but the icon comes from the banner colour and the id always uses
     * the front side.
     */
    private static boolean upsertBannerMarker(ServerLevel level, BlockPos pos, BlockState state, String title, String description) {
        Optional<BlueMapAPI> apiOptional = BlueMapAPI.getInstance();
        if (apiOptional.isEmpty()) {
            return false;
        }

        BlueMapAPI api = apiOptional.get();
        Optional<BlueMapWorld> worldOptional = api.getWorld(level);
        if (worldOptional.isEmpty()) {
            return false;
        }

        BlueMapWorld world = worldOptional.get();

        for (BlueMapMap map : api.getMaps()) {
            if (!map.getWorld().equals(world)) {
                continue;
            }

            MarkerSet markerSet = map.getMarkerSets().computeIfAbsent(
                    MARKER_SET_ID,
                    id -> MarkerSet.builder()
                            .label(MARKER_SET_LABEL)
                            .toggleable(true)
                            .defaultHidden(false)
                            .build()
            );

            POIMarker.Builder markerBuilder = POIMarker.builder()
                .label(escapeHtml(title))
                    .detail(buildDetailHtml(title, description))
                    .position(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);

            applyBannerStyle(markerBuilder, level, pos, state);

            markerSet.put(markerId(pos, true), markerBuilder.build());
        }

        return true;
    }

    /**
     * Removes the id from every map of the level's BlueMap world and drops the marker set once it
     * holds no markers. It returns true whenever the API and world are available, even if no
     * marker existed.
     */
    private static boolean removeMarker(ServerLevel level, BlockPos pos, boolean frontSide) {
        Optional<BlueMapAPI> apiOptional = BlueMapAPI.getInstance();
        if (apiOptional.isEmpty()) {
            return false;
        }

        BlueMapAPI api = apiOptional.get();
        Optional<BlueMapWorld> worldOptional = api.getWorld(level);
        if (worldOptional.isEmpty()) {
            return false;
        }

        BlueMapWorld world = worldOptional.get();
        String markerId = markerId(pos, frontSide);

        for (BlueMapMap map : api.getMaps()) {
            if (!map.getWorld().equals(world)) {
                continue;
            }

            MarkerSet markerSet = map.getMarkerSets().get(MARKER_SET_ID);
            if (markerSet == null) {
                continue;
            }

            markerSet.remove(markerId);
            if (markerSet.getMarkers().isEmpty()) {
                map.getMarkerSets().remove(MARKER_SET_ID);
            }
        }

        return true;
    }

    private static ParsedHeader parseHeader(String line0) {
        Matcher matcher = POI_HEADER_PATTERN.matcher(line0.trim());
        if (!matcher.matches()) {
            return null;
        }

        String styleGroup = matcher.group(1);
        int styleIndex = -1;
        if (styleGroup != null && !styleGroup.isBlank()) {
            styleIndex = Integer.parseInt(styleGroup);
        }

        return new ParsedHeader(styleIndex);
    }

    /**
     * A limit of zero or less means unlimited. With a limit of 5, an owner who already has 5
     * entries is blocked from adding a sixth.
     */
    private static boolean isLimitReached(SignPoiSavedData data, UUID playerUuid) {
        int limit = Config.SIGN_POI_PLAYER_LIMIT.get();
        if (limit <= 0) {
            return false;
        }

        return data.countByOwner(playerUuid) >= limit;
    }

    /**
     * The message is only sent while the player is online. Offline actors get no feedback.
     */
    private static void notifyPlayerLimitReached(MinecraftServer server, UUID playerUuid) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerUuid);
        if (player == null) {
            return;
        }

        player.sendSystemMessage(Component.literal(
                "POI limit reached ("
                    + Config.SIGN_POI_PLAYER_LIMIT.get()
                        + "). Remove old POI signs."
        ));
    }

    /**
     * Reads the four unfiltered lines of one side as plain trimmed text. The result always has
     * exactly four elements.
     */
    private static List<String> extractLines(SignText text) {
        return List.of(
                text.getMessage(0, false).getString().trim(),
                text.getMessage(1, false).getString().trim(),
                text.getMessage(2, false).getString().trim(),
                text.getMessage(3, false).getString().trim()
        );
    }

    private static ParsedPoi parsePoiLines(List<String> lines) {
        String title = lines.get(1).isBlank() ? "POI" : lines.get(1);
        StringBuilder descriptionBuilder = new StringBuilder();
        for (int i = 2; i <= 3; i++) {
            String line = lines.get(i);
            if (line.isBlank()) {
                continue;
            }
            if (!descriptionBuilder.isEmpty()) {
                descriptionBuilder.append('\n');
            }
            descriptionBuilder.append(line);
        }

        return new ParsedPoi(title, descriptionBuilder.toString());
    }

    /**
     * An exact "[poi]" gives the default title. Otherwise the name must match BANNER_POI_PATTERN;
     * one leading ':' or '-' is dropped, and the first line break separates title from
     * description. "[poi] - Farm" gives title "Farm", while "[poi]Farm" has no separator and
     * returns null.
     */
    private static ParsedPoi parseBannerName(String customName) {
        if (customName == null) {
            return null;
        }

        String trimmed = customName.trim();
        if (trimmed.equalsIgnoreCase("[poi]")) {
            return new ParsedPoi("POI", "");
        }

        Matcher matcher = BANNER_POI_PATTERN.matcher(trimmed);
        if (!matcher.matches()) {
            return null;
        }

        String rest = matcher.group(1);
        if (rest == null || rest.isBlank()) {
            return new ParsedPoi("POI", "");
        }

        rest = rest.trim();
        if (rest.startsWith(":") || rest.startsWith("-")) {
            rest = rest.substring(1).trim();
        }

        String[] lines = rest.split("\\R", 2);
        String title = lines[0].trim();
        if (title.isBlank()) {
            title = "POI";
        }

        String description = lines.length > 1 ? lines[1].trim() : "";
        return new ParsedPoi(title, description);
    }

    /**
     * Tint priority is the wool colour under the banner first, then the banner's own dye hex, then
     * white's hex. It tries white_banner.png tinted with that colour at the configured scale (at
     * least 0.1), otherwise a coloured circle. The style class names the banner's dye even when
     * wool sets the tint.
     */
    private static void applyBannerStyle(POIMarker.Builder builder, ServerLevel level, BlockPos bannerPos, BlockState state) {
        String colorName = "white";
        if (state.getBlock() instanceof AbstractBannerBlock bannerBlock) {
            colorName = bannerBlock.getColor().getName();
        }

        WoolColor woolColor = woolColorBelow(level, bannerPos);
        String hex = woolColor != null
                ? woolColor.hex()
            : WOOL_COLOR_HEX.getOrDefault(colorName, "F9FFFE");

        double bannerScale = Math.max(0.1, Config.BANNER_POI_SCALE.get());
        IconData bannerIcon = resolveCustomAssetIcon("white_banner.png", bannerScale, hex);
        if (bannerIcon != null) {
            builder.icon(bannerIcon.url(), bannerIcon.anchorX(), bannerIcon.anchorY())
                    .styleClasses("hmbm-banner-poi", "hmbm-banner-" + colorName);
            return;
        }

        int defaultAssetSize = scaledIconSize(bannerScale);
        IconData woolFallback = woolFallbackIcon(hex, defaultAssetSize);
        builder.icon(woolFallback.url(), woolFallback.anchorX(), woolFallback.anchorY())
                .styleClasses("hmbm-banner-fallback");
    }

    /**
     * Tries icons in order: the selected asset tinted by wool at base × style scale; the default
     * asset tinted, if it differs from the selected one; the selected asset untinted, only for a
     * styled header; the default asset untinted; a wool-coloured circle; then BlueMap's default
     * icon. A plain "[poi]" selects the default asset, so its tinted form is handled by the first
     * step.
     */
    private static void applyStyle(POIMarker.Builder builder, ServerLevel level, BlockPos signPos, int styleIndex) {
        String selectedAsset = "";
        if (styleIndex >= 0) {
            selectedAsset = getConfiguredStyleAsset(styleIndex);
        } else {
            selectedAsset = Config.DEFAULT_POI_ASSET.get().trim();
        }

        String defaultAsset = Config.DEFAULT_POI_ASSET.get().trim();
        double baseScale = Math.max(0.1, Config.SIGN_POI_DEFAULT_CUSTOM_ASSET_SCALE.get());
        double styleScale = styleIndex >= 0 ? getStyleScaleFactor(styleIndex) : 1.0d;
        // Used only for the wool circle fallback. Custom asset sizes come from the PNG's own
        // dimensions.
        int defaultAssetSize = scaledIconSize(baseScale);
        WoolColor woolColor = woolColorBelow(level, signPos);

        if (woolColor != null && !selectedAsset.isBlank()) {
            IconData tintedIcon = resolveCustomAssetIcon(selectedAsset, baseScale * styleScale, woolColor.hex());
            if (tintedIcon != null) {
                builder.icon(tintedIcon.url(), tintedIcon.anchorX(), tintedIcon.anchorY())
                        .styleClasses("hmbm-wool-tinted");
                return;
            }
        }

        if (woolColor != null && !defaultAsset.isBlank() && !defaultAsset.equals(selectedAsset)) {
            IconData tintedDefault = resolveCustomAssetIcon(defaultAsset, baseScale, woolColor.hex());
            if (tintedDefault != null) {
                builder.icon(tintedDefault.url(), tintedDefault.anchorX(), tintedDefault.anchorY())
                        .styleClasses("hmbm-wool-tinted-default");
                return;
            }
        }

        if (styleIndex >= 0) {
            IconData styleIcon = resolveCustomAssetIcon(selectedAsset, baseScale * styleScale, null);
            if (styleIcon != null) {
                builder.icon(styleIcon.url(), styleIcon.anchorX(), styleIcon.anchorY())
                        .styleClasses("hmbm-style-" + styleIndex);
                return;
            }
        }

        if (!defaultAsset.isBlank()) {
            IconData defaultIcon = resolveCustomAssetIcon(defaultAsset, baseScale, null);
            if (defaultIcon != null) {
                builder.icon(defaultIcon.url(), defaultIcon.anchorX(), defaultIcon.anchorY())
                        .styleClasses("hmbm-style-default-config");
                return;
            }
        }

        if (woolColor != null) {
            IconData woolFallback = woolFallbackIcon(woolColor.hex(), defaultAssetSize);
            builder.icon(woolFallback.url(), woolFallback.anchorX(), woolFallback.anchorY())
                    .styleClasses("hmbm-wool-color");
            return;
        }

        builder.defaultIcon().styleClasses("hmbm-style-default");
    }

    /**
     * Looks only at the block directly below. Its id path must end in "_wool" with a prefix found
     * in WOOL_COLOR_HEX; the namespace is not checked. For example, "light_blue_wool" gives the
     * light_blue entry, and unknown colours give null.
     */
    private static WoolColor woolColorBelow(ServerLevel level, BlockPos signPos) {
        BlockPos below = signPos.below();
        BlockState blockState = level.getBlockState(below);
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(blockState.getBlock());
        if (key == null) {
            return null;
        }

        String path = key.getPath();
        if (!path.endsWith("_wool")) {
            return null;
        }

        String colorName = path.substring(0, path.length() - "_wool".length());
        String hex = WOOL_COLOR_HEX.get(colorName);
        if (hex == null) {
            return null;
        }

        return new WoolColor(hex);
    }

    /**
     * Draws a filled, dark-outlined circle at least 8 px wide. For size 12: radius 4, centre 6,
     * anchor (6, 12), so the anchor is the bottom centre of the image.
     */
    private static IconData woolFallbackIcon(String hex, int size) {
        int safeSize = Math.max(8, size);
        int radius = Math.max(2, safeSize / 2 - 2);
        int center = safeSize / 2;

        String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='" + safeSize + "' height='" + safeSize + "' viewBox='0 0 "
                + safeSize + " " + safeSize + "'>"
                + "<circle cx='" + center + "' cy='" + center + "' r='" + radius + "' fill='#" + hex + "' stroke='#222222' stroke-width='2'/>"
                + "</svg>";

        String encodedSvg = Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8));
        return new IconData(
            "data:image/svg+xml;base64," + encodedSvg,
            Math.max(1, safeSize / 2),
            safeSize
        );
    }

    /**
     * Strips any directory from the name, loads the bytes from the asset folder or the bundled
     * resources, and returns null on a read error or a missing or empty file, warning once per
     * missing name. The PNG size is scaled, so a 16×16 image at scale 1.5 becomes 24×24 with
     * anchor (12, 24).
     */
    private static IconData resolveCustomAssetIcon(String configuredAsset, double scale, String tintHex) {
        String filename = extractFileName(configuredAsset);
        if (filename.isBlank()) {
            return null;
        }

        double safeScale = Math.max(0.1d, scale);

        byte[] bytes;
        try {
            bytes = loadAssetBytes(filename);
        } catch (IOException exception) {
            HMBM.LOGGER.warn("Failed to load POI asset '{}'", filename, exception);
            return null;
        }

        if (bytes == null || bytes.length == 0) {
            if (MISSING_ASSET_WARNED.add(filename)) {
                HMBM.LOGGER.warn("POI asset '{}' not found. Check folder '{}'", filename, customAssetsDirectory);
            }
            return null;
        }

        ImageSize sourceSize = readPngSize(bytes);
        int width = Math.max(1, (int) Math.round(sourceSize.width * safeScale));
        int height = Math.max(1, (int) Math.round(sourceSize.height * safeScale));
        String iconUrl = tintHex == null
            ? buildScaledSvgDataUrl(bytes, width, height)
            : buildTintedSvgDataUrl(bytes, width, height, tintHex);
        return new IconData(iconUrl, Math.max(1, width / 2), height);
    }

    /**
     * Wrapping the PNG in an SVG lets BlueMap show it at the scaled size with pixelated rendering
     * instead of smoothing the pixel art.
     */
    private static String buildScaledSvgDataUrl(byte[] pngBytes, int width, int height) {
        String pngBase64 = Base64.getEncoder().encodeToString(pngBytes);
        String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='" + width + "' height='" + height + "' viewBox='0 0 "
            + width + " " + height + "'>"
            + "<style>image{image-rendering:pixelated;image-rendering:crisp-edges;}</style>"
            + "<image href='data:image/png;base64," + pngBase64 + "' width='" + width + "' height='" + height + "' image-rendering='pixelated'/>"
            + "</svg>";

        String encodedSvg = Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8));
        return "data:image/svg+xml;base64," + encodedSvg;
    }

    /**
     * Draws a greyscale copy of the PNG, then overlays a rectangle in the tint colour at 82%
     * opacity. The rectangle is masked by the same image, so transparent areas of the PNG stay
     * uncoloured.
     */
    private static String buildTintedSvgDataUrl(byte[] pngBytes, int width, int height, String hex) {
        String pngBase64 = Base64.getEncoder().encodeToString(pngBytes);
        String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='" + width + "' height='" + height + "' viewBox='0 0 "
                + width + " " + height + "'>"
                + "<defs>"
                + "<filter id='hmbm_desat'><feColorMatrix type='saturate' values='0'/></filter>"
                + "<mask id='hmbm_alpha'><image href='data:image/png;base64," + pngBase64 + "' width='" + width + "' height='" + height + "' image-rendering='pixelated'/></mask>"
                + "</defs>"
                + "<style>image{image-rendering:pixelated;image-rendering:crisp-edges;}</style>"
                + "<image href='data:image/png;base64," + pngBase64 + "' width='" + width + "' height='" + height + "' image-rendering='pixelated' filter='url(#hmbm_desat)'/>"
                + "<rect width='" + width + "' height='" + height + "' fill='#" + hex + "' fill-opacity='0.82' mask='url(#hmbm_alpha)'/>"
                + "</svg>";

        String encodedSvg = Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8));
        return "data:image/svg+xml;base64," + encodedSvg;
    }

    /**
     * Runs every tick and does nothing without BlueMap. It re-resolves the folder on each call so
     * a config change takes effect; a change resets the copy flag and the missing-asset warnings.
     * Bundled defaults are copied once per folder, after the folder exists.
     */
    private static void prepareCustomAssetDirectory() {
        Optional<BlueMapAPI> apiOptional = BlueMapAPI.getInstance();
        if (apiOptional.isEmpty()) {
            return;
        }

        BlueMapAPI api = apiOptional.get();
        Path resolvedDir = resolveAssetsDirectory(api);
        if (resolvedDir == null) {
            return;
        }

        if (!resolvedDir.equals(customAssetsDirectory)) {
            customAssetsDirectory = resolvedDir;
            bundledAssetsCopied = false;
            MISSING_ASSET_WARNED.clear();
        }

        try {
            Files.createDirectories(customAssetsDirectory);
        } catch (IOException exception) {
            HMBM.LOGGER.warn("Failed to create POI assets directory '{}'", customAssetsDirectory, exception);
            return;
        }

        if (bundledAssetsCopied) {
            return;
        }

        copyBundledAssetsIfMissing(customAssetsDirectory);
        bundledAssetsCopied = true;
    }

    /**
     * A blank setting falls back to DEFAULT_ASSETS_FOLDER. Relative paths are resolved under
     * BlueMap's web root, so the default becomes "<webroot>/assets/hmbm-poi".
     */
    private static Path resolveAssetsDirectory(BlueMapAPI api) {
        String configured = Config.SIGN_POI_ASSETS_DIRECTORY.get().trim();
        if (configured.isBlank()) {
            configured = DEFAULT_ASSETS_FOLDER;
        }

        Path path = Path.of(configured);
        if (!path.isAbsolute()) {
            path = api.getWebApp().getWebRoot().resolve(path);
        }

        return path.normalize();
    }

    /**
     * Existing files are skipped, so a user's replacement for a default asset is never
     * overwritten. The startsWith check keeps each output inside the target folder.
     */
    private static void copyBundledAssetsIfMissing(Path targetDirectory) {
        for (String filename : BUNDLED_DEFAULT_ASSETS) {
            Path outputPath = targetDirectory.resolve(filename).normalize();
            if (!outputPath.startsWith(targetDirectory) || Files.exists(outputPath)) {
                continue;
            }

            try (InputStream in = openBundledAssetStream(filename)) {
                if (in == null) {
                    HMBM.LOGGER.warn("Bundled POI asset '{}' is missing in mod resources", filename);
                    continue;
                }
                Files.copy(in, outputPath, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException exception) {
                HMBM.LOGGER.warn("Failed to write default POI asset '{}'", filename, exception);
            }
        }
    }

    private static InputStream openBundledAssetStream(String filename) {
        return HMBM.class.getClassLoader().getResourceAsStream(BUNDLED_ASSETS_PREFIX + filename);
    }

    /**
     * The custom folder is checked first, so a file there overrides a bundled asset with the same
     * name. The normalised startsWith check rejects names such as "../x.png" that would leave the
     * folder. Returns null when neither source has the file.
     */
    private static byte[] loadAssetBytes(String filename) throws IOException {
        if (filename == null || filename.isBlank()) {
            return null;
        }

        if (customAssetsDirectory != null) {
            Path assetFile = customAssetsDirectory.resolve(filename).normalize();
            if (assetFile.startsWith(customAssetsDirectory) && Files.isRegularFile(assetFile)) {
                return Files.readAllBytes(assetFile);
            }
        }

        try (InputStream bundled = openBundledAssetStream(filename)) {
            if (bundled == null) {
                return null;
            }
            return bundled.readAllBytes();
        }
    }

    /**
     * An out-of-range index returns "", which makes applyStyle skip the selected-asset steps and
     * fall through to the default asset.
     */
    private static String getConfiguredStyleAsset(int styleIndex) {
        List<? extends String> styles = Config.SIGN_POI_STYLE_ASSETS.get();
        if (styleIndex < 0 || styleIndex >= styles.size()) {
            return "";
        }
        return styles.get(styleIndex).trim();
    }

    /**
     * Missing or null entries mean 1.0. Configured values are clamped to at least 0.1.
     */
    private static double getStyleScaleFactor(int styleIndex) {
        List<? extends Number> scales = Config.SIGN_POI_STYLE_SCALE_FACTORS.get();
        if (styleIndex < 0 || styleIndex >= scales.size()) {
            return 1.0d;
        }

        Number value = scales.get(styleIndex);
        if (value == null) {
            return 1.0d;
        }

        return Math.max(0.1d, value.doubleValue());
    }

    /**
     * For example, scale 0.1 gives round(1.2) = 1, and the result is never below 1.
     */
    private static int scaledIconSize(double scale) {
        return Math.max(1, (int) Math.round(BASE_CUSTOM_ICON_SIZE * scale));
    }

    /**
     * Assumes 16×16 when the data is shorter than 24 bytes, lacks the PNG signature, or yields a
     * non-positive size (which includes values with the top bit set).
     */
    private static ImageSize readPngSize(byte[] pngBytes) {
        if (pngBytes == null || pngBytes.length < 24) {
            return new ImageSize(16, 16);
        }

        if ((pngBytes[0] & 0xFF) != 0x89
                || pngBytes[1] != 'P'
                || pngBytes[2] != 'N'
                || pngBytes[3] != 'G') {
            return new ImageSize(16, 16);
        }

        // Width and height are the first two big-endian ints of the IHDR chunk.
        int width = ((pngBytes[16] & 0xFF) << 24)
                | ((pngBytes[17] & 0xFF) << 16)
                | ((pngBytes[18] & 0xFF) << 8)
                | (pngBytes[19] & 0xFF);
        int height = ((pngBytes[20] & 0xFF) << 24)
                | ((pngBytes[21] & 0xFF) << 16)
                | ((pngBytes[22] & 0xFF) << 8)
                | (pngBytes[23] & 0xFF);

        if (width <= 0 || height <= 0) {
            return new ImageSize(16, 16);
        }

        return new ImageSize(width, height);
    }

    /**
     * Keeps only the part after the last '/' or '\'. For example, "icons/tower.png" gives
     * "tower.png". A value ending in a separator, such as "icons/", is returned whole (trimmed).
     */
    private static String extractFileName(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        int slash = Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\'));
        if (slash >= 0 && slash + 1 < value.length()) {
            return value.substring(slash + 1);
        }
        return value.trim();
    }

    /**
     * Without a description the detail is just the escaped title. Otherwise it is a bold title, a
     * line break, and the description. Escaping runs before newlines become "<br>", so the
     * inserted tags are not escaped.
     */
    private static String buildDetailHtml(String title, String description) {
        String safeTitle = escapeHtml(title);
        if (description == null || description.isBlank()) {
            return safeTitle;
        }

        return "<b>" + safeTitle + "</b><br>" + escapeHtml(description).replace("\n", "<br>");
    }

    /**
     * For example, the front of a sign at (10, 64, -5) gives "front_10_64_-5". The dimension is
     * not part of the id because each marker set belongs to a map of one world.
     */
    private static String markerId(BlockPos pos, boolean frontSide) {
        return (frontSide ? "front" : "back") + "_" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ();
    }

    /**
     * '&' is replaced first so the ampersands in the entities added afterwards are not escaped
     * again.
     */
    private static String escapeHtml(String input) {
        return input
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * The next attempt time is advanced before the BlueMap check, so while BlueMap is absent a
     * retry happens at most every RESYNC_INTERVAL_TICKS. The flag stays set until a rebuild
     * actually runs.
     */
    private static void tryResyncFromSavedData(MinecraftServer server) {
        if (needsFullResync && serverTick >= nextResyncTick) {
            nextResyncTick = serverTick + RESYNC_INTERVAL_TICKS;
            if (BlueMapAPI.getInstance().isEmpty()) {
                return;
            }

            rebuildFromSavedData(server);
            needsFullResync = false;
        }
    }

    /**
     * Builds the saved-data key from the dimension id, the coordinates and the side. Banners
     * always pass true for the side.
     */
    private static SignPoiSavedData.MarkerKey dataKey(ServerLevel level, BlockPos pos, boolean frontSide) {
        return new SignPoiSavedData.MarkerKey(
                level.dimension().location(),
                pos.getX(),
                pos.getY(),
                pos.getZ(),
                frontSide
        );
    }

    private record PendingKey(ResourceKey<Level> dimension, BlockPos pos) {
    }

    /**
     * playerUuid becomes the owner of a newly created entry and receives the limit message.
     * processAtTick is compared against serverTick.
     */
    private record PendingEntry(UUID playerUuid, long processAtTick) {
    }

    /**
     * styleIndex is -1 when the header has no ":style_N" suffix.
     */
    private record ParsedHeader(int styleIndex) {
    }

    private record ParsedPoi(String title, String description) {
    }

    private record WoolColor(String hex) {
    }

    /**
     * anchorX and anchorY are the image's bottom-centre pixel, as computed by woolFallbackIcon and
     * resolveCustomAssetIcon.
     */
    private record IconData(String url, int anchorX, int anchorY) {
    }

    private record ImageSize(int width, int height) {
    }

}
