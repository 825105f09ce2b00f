/*
 * Declares the mod's COMMON configuration: one shared builder collects every entry in declaration
 * order, and SPEC turns them into the spec that the mod class registers at startup. Entries fall
 * into two groups: a top-level operator switch for the visibility commands, and a sign-poi section
 * holding feature switches, a per-player limit, a rescan delay, a block whitelist, parallel style
 * lists and icon scales. Each public field is a live handle whose get() returns the currently
 * loaded value, so callers read settings when they need them instead of caching them.
 */
package soltano.hmbm;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Файл конфигурации.
 */
public class Config {

    /**
     * Shared by every field initializer below; each define call adds one entry to it, so the order
     * of the fields is the order of the entries in the spec.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Checked by the visibility commands' permission test: false lets any player hide or show
     * themselves, true demands permission level 2 even for that.
     */
    public static final ModConfigSpec.BooleanValue ONLY_OP = BUILDER
            .comment("If true, only operators can use /bluemap-hide and /bluemap-show.")
            .define("only-op", false);
    /**
     * Dotted paths such as sign-poi.enabled are split by the config system into nested sections,
     * so all of these keys end up under one sign-poi table.
     */
    public static final ModConfigSpec.BooleanValue SIGN_POI_ENABLED = BUILDER
            .comment(
                    "Enable sign-based and banner-based POI markers for BlueMap.",
                    "How to create a POI on a sign:",
                    " line 1: [poi]            -> uses default-poi-asset (or BlueMap default icon if empty)",
                    " line 1: [poi]:style_0    -> uses asset from style-assets at index 0",
                    " line 2: marker title",
                    " line 3-4: marker description",
                    "Front and back side of sign are supported.",
                    "",
                    "How to create a POI on a banner:",
                    " Rename banner in an anvil to '[poi]' (or '[poi] Title').",
                    " Banner icon and color are used automatically."
            )
            .define("sign-poi.enabled", true);
    /**
     * Narrower switch for sign sources only; the broader sign-poi.enabled switch sits beside it.
     */
    public static final ModConfigSpec.BooleanValue SIGNS_ENABLED = BUILDER
            .comment(
                    "Enable POI markers created from signs."
            )
            .define("sign-poi.signs-enabled", true);
    /**
     * Counterpart of the sign switch for banner sources.
     */
    public static final ModConfigSpec.BooleanValue BANNERS_ENABLED = BUILDER
            .comment(
                    "Enable POI markers created from banners."
            )
            .define("sign-poi.banners-enabled", true);
    /**
     * Lower bound 0 is allowed and means no limit per its comment, so the range starts at 0 rather
     * than 1.
     */
    public static final ModConfigSpec.IntValue SIGN_POI_PLAYER_LIMIT = BUILDER
            .comment(
                    "Maximum amount of POI markers per player.",
                    "0 = unlimited."
            )
            .defineInRange("sign-poi.player-limit", 10, 0, Integer.MAX_VALUE);
    /**
     * Range is 1 to 1200 ticks (20 * 60, one minute); the default 60 ticks is three seconds. The
     * minimum of 1 keeps the delay from being zero.
     */
    public static final ModConfigSpec.IntValue SIGN_POI_RESCAN_DELAY_TICKS = BUILDER
            .comment(
                    "Delay before sign text is re-scanned for POI updates (ticks).",
                    "20 ticks = 1 second."
            )
            .defineInRange("sign-poi.rescan-delay-ticks", 60, 1, 20 * 60);
    /**
     * Off by default, so the block list below has no effect until this is turned on.
     */
    public static final ModConfigSpec.BooleanValue SIGN_POI_WHITELIST_ENABLED = BUILDER
            .comment(
                    "If true, only sign blocks specified in sign-poi.whitelist-blocks are used for POI markers."
            )
            .define("sign-poi.whitelist-enabled", false);
    /**
     * The default holds 44 block IDs: standing, wall, hanging and wall-hanging signs for each of
     * 11 wood types; tag entries starting with '#' are also accepted per the comment, though none
     * are in the default. The empty-string supplier provides the value for a newly added element,
     * and the validator only checks that each element is a String, so unknown IDs pass validation.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> SIGN_POI_WHITELIST_BLOCKS = BUILDER
            .comment(
                    "List of allowed sign blocks or block tags for POI markers.",
                    "Tag format: '#minecraft:all_signs' or block ID format: 'minecraft:oak_sign'.",
                    "Only effective when sign-poi.whitelist-enabled is true."
            )
            .defineListAllowEmpty(
                    "sign-poi.whitelist-blocks",
                    List.of(
                            "minecraft:oak_sign",
                            "minecraft:oak_wall_sign",
                            "minecraft:oak_hanging_sign",
                            "minecraft:oak_wall_hanging_sign",
                            "minecraft:spruce_sign",
                            "minecraft:spruce_wall_sign",
                            "minecraft:spruce_hanging_sign",
                            "minecraft:spruce_wall_hanging_sign",
                            "minecraft:birch_sign",
                            "minecraft:birch_wall_sign",
                            "minecraft:birch_hanging_sign",
                            "minecraft:birch_wall_hanging_sign",
                            "minecraft:jungle_sign",
                            "minecraft:jungle_wall_sign",
                            "minecraft:jungle_hanging_sign",
                            "minecraft:jungle_wall_hanging_sign",
                            "minecraft:acacia_sign",
                            "minecraft:acacia_wall_sign",
                            "minecraft:acacia_hanging_sign",
                            "minecraft:acacia_wall_hanging_sign",
                            "minecraft:dark_oak_sign",
                            "minecraft:dark_oak_wall_sign",
                            "minecraft:dark_oak_hanging_sign",
                            "minecraft:dark_oak_wall_hanging_sign",
                            "minecraft:mangrove_sign",
                            "minecraft:mangrove_wall_sign",
                            "minecraft:mangrove_hanging_sign",
                            "minecraft:mangrove_wall_hanging_sign",
                            "minecraft:cherry_sign",
                            "minecraft:cherry_wall_sign",
                            "minecraft:cherry_hanging_sign",
                            "minecraft:cherry_wall_hanging_sign",
                            "minecraft:bamboo_sign",
                            "minecraft:bamboo_wall_sign",
                            "minecraft:bamboo_hanging_sign",
                            "minecraft:bamboo_wall_hanging_sign",
                            "minecraft:crimson_sign",
                            "minecraft:crimson_wall_sign",
                            "minecraft:crimson_hanging_sign",
                            "minecraft:crimson_wall_hanging_sign",
                            "minecraft:warped_sign",
                            "minecraft:warped_wall_sign",
                            "minecraft:warped_hanging_sign",
                            "minecraft:warped_wall_hanging_sign"
                    ),
                    () -> "",
                    value -> value instanceof String
            );
    /**
     * Indexed by X in [poi]:style_X and kept in step with sign-poi.style-scale-factors: both
     * defaults have 15 entries, so style_4 means white_banner.png here and factor 2.0 there. An
     * empty list is allowed, which leaves no style indices.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> SIGN_POI_STYLE_ASSETS = BUILDER
            .comment(
                    "POI style assets by index for [poi]:style_X.",
                    "Example: style-assets[0] = compass_00.png, then use [poi]:style_0 on line 1.",
                    "Use only file names (no full path).",
                    "Files are loaded from sign-poi.assets-directory."
            )
            .defineListAllowEmpty(
                    "sign-poi.style-assets",
                    List.of(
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
                    ),
                    () -> "",
                    value -> value instanceof String
            );
    /**
     * Default is a relative path, resolved against the BlueMap web root per its comment, so the
     * default folder becomes assets/hmbm-poi under that root.
     */
    public static final ModConfigSpec.ConfigValue<String> SIGN_POI_ASSETS_DIRECTORY = BUILDER
            .comment(
                    "Folder with POI icon files.",
                    "Relative path is resolved from BlueMap web-root.",
                    "Default creates folder: <bluemap webroot>/assets/hmbm-poi",
                    "Put your custom png files there and reference them in style-assets/default-poi-asset."
            )
            .define("sign-poi.assets-directory", "assets/hmbm-poi");
    /**
     * Range 0.1 to 16.0 keeps the base scale positive; it applies to style and default icons,
     * while banners use their own scale below.
     */
    public static final ModConfigSpec.DoubleValue SIGN_POI_DEFAULT_CUSTOM_ASSET_SCALE = BUILDER
            .comment(
                    "Base icon scale for custom POI assets (style/default).",
                    "1.0 = original size, 2.0 = x2."
            )
            .defineInRange("sign-poi.default-custom-asset-scale", 2.0D, 0.1D, 16.0D);
    /**
     * Separate from the custom-asset scale; range 0.1 to 32.0, default 4.0.
     */
    public static final ModConfigSpec.DoubleValue BANNER_POI_SCALE = BUILDER
            .comment(
                    "Icon scale for banner POI markers.",
                    "1.0 = original size, 4.0 = x4."
            )
            .defineInRange("sign-poi.banner-scale", 4.0D, 0.1D, 32.0D);
    /**
     * Multiplied with the base scale per its comment: with the defaults, style_4 gives 2.0 * 2.0 =
     * 4.0 and every other style gives 2.0 * 1.0 = 2.0. Elements only need to be some Number, so
     * integers are also accepted, and a new element defaults to 1.0.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> SIGN_POI_STYLE_SCALE_FACTORS = BUILDER
            .comment(
                    "Per-style scale multiplier for [poi]:style_X.",
                    "Final size = default-custom-asset-scale * style-scale-factors[X].",
                    "Example: default=2.0 and style factor=1.5 -> final scale 3.0."
            )
            .defineListAllowEmpty(
                    "sign-poi.style-scale-factors",
                    List.of(
                            1.0D, // 0 compass_00
                            1.0D, // 1 recovery_compass_00
                            1.0D, // 2 map
                            1.0D, // 3 glass_bottle
                            2.0D, // 4 white_banner
                            1.0D, // 5 red_x
                            1.0D, // 6 clock_00
                            1.0D, // 7 spyglass
                            1.0D, // 8 ender_pearl
                            1.0D, // 9 name_tag
                            1.0D, // 10 book
                            1.0D, // 11 writable_book
                            1.0D, // 12 enchanted_book
                            1.0D, // 13 totem_of_undying
                            1.0D  // 14 nether_star
                    ),
                    () -> 1.0D,
                    value -> value instanceof Number
            );
    /**
     * Empty by default, which per its comment falls back to BlueMap's own icon for a plain [poi].
     */
    public static final ModConfigSpec.ConfigValue<String> DEFAULT_POI_ASSET = BUILDER
            .comment(
                    "Default POI icon file used by [poi] without :style_X.",
                    "Use only file name from style-assets, or leave empty to use BlueMap default icon."
            )
            .define("sign-poi.default-poi-asset", "");

    /**
     * Static initializers run in textual order, so every define call above has already run when
     * build() is reached; this must stay after all entries. Package-private, and registered by the
     * mod constructor.
     */
    static final ModConfigSpec SPEC = BUILDER.build();
}
