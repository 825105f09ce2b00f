/*
 * Mod entry point that wires the config and the game-event handlers, and registers three chat
 * commands. Placing or right-clicking a sign or banner that counts as a POI source schedules a
 * rescan, breaking one removes its POI, and every server tick drives SignPoiService. The hide and
 * show commands toggle a player's BlueMap visibility through BlueMapVisibilityService, either for
 * the caller or, with permission level 2, for a named online player. bluemap-marks prints the
 * style help or forces a POI sync.
 */
package soltano.hmbm;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Основной класс мода, обрабатывающий события.
 */
@Mod(HMBM.MODID)
public class HMBM {

    public static final String MODID = "hmbm";
    public static final Logger LOGGER = LogUtils.getLogger();

    public HMBM(IEventBus modEventBus, ModContainer modContainer) {
        NeoForge.EVENT_BUS.register(this);
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(registerVisibilityCommand("bluemap-hide", false));
        event.getDispatcher().register(registerVisibilityCommand("bluemap-show", true));
        // Bare bluemap-marks and its help subcommand both print help and have no permission check;
        // only force_update requires level 2.
        event.getDispatcher().register(Commands.literal("bluemap-marks")
                .then(Commands.literal("force_update")
                        .requires(HMBM::canManageOthers)
                        .executes(ctx -> executeMarksForceUpdate(ctx.getSource())))
                .then(Commands.literal("help")
                        .executes(ctx -> executeMarksHelp(ctx.getSource())))
                .executes(ctx -> executeMarksHelp(ctx.getSource())));
    }

    @SubscribeEvent
    public void onPoiPlaced(BlockEvent.EntityPlaceEvent event) {
        // Only server-side player placements count; other entities and client-side levels are
        // ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!SignPoiService.isPoiSource(event.getPlacedBlock())) {
            return;
        }
        // Defers to a scheduled rescan instead of reading the block now, as the rescan-delay
        // setting describes for sign text.
        SignPoiService.schedulePoiRescan(player, level, event.getPos());
    }

    @SubscribeEvent
    public void onPoiRightClick(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        // Reads the block state at the clicked position from the level, since this event carries
        // only the position.
        if (!SignPoiService.isPoiSource(level.getBlockState(event.getPos()))) {
            return;
        }
        SignPoiService.schedulePoiRescan(player, level, event.getPos());
    }

    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Remove POI only when POI source block (sign/banner) was actually broken.
        if (!SignPoiService.isPoiSource(event.getState())) {
            return;
        }
        SignPoiService.removePoi(level, event.getPos());
    }

    /**
     * Runs after each server tick's own work, once per tick.
     */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        SignPoiService.tick(event.getServer());
    }

    /**
     * The visible flag is fixed into both executors, so hide and show share this builder. The
     * requires on the root also guards the child node: with only-op on, non-operators can use
     * neither form; with it off, they get only the self form.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> registerVisibilityCommand(String commandName, boolean visible) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal(commandName)
                .requires(HMBM::canUseSelfCommand)
                .executes(ctx -> executeSelf(ctx.getSource(), visible));

        // word() takes one unquoted token, and suggestions list the names of players online when
        // tab completion runs.
        root.then(Commands.argument("player", StringArgumentType.word())
                .requires(HMBM::canManageOthers)
                .suggests((context, builder) -> {
                    for (ServerPlayer player : context.getSource().getServer().getPlayerList().getPlayers()) {
                        builder.suggest(player.getGameProfile().getName());
                    }
                    return builder.buildFuture();
                })
                .executes(ctx -> executeTarget(ctx.getSource(), StringArgumentType.getString(ctx, "player"), visible)));

        return root;
    }

    /**
     * Example: only-op false returns true for anyone; only-op true needs permission level 2.
     */
    private static boolean canUseSelfCommand(CommandSourceStack source) {
        return !Config.ONLY_OP.get() || source.hasPermission(2);
    }

    private static boolean canManageOthers(CommandSourceStack source) {
        return source.hasPermission(2);
    }

    private static int executeSelf(CommandSourceStack source, boolean visible) {
        // Console and command blocks have no player entity, so the bare form fails for them with
        // result 0.
        if (!(source.getEntity() instanceof ServerPlayer sourcePlayer)) {
            source.sendFailure(Component.literal("Only players can use this command without arguments."));
            return 0;
        }
        return setVisibility(source, sourcePlayer, visible);
    }

    private static int executeTarget(CommandSourceStack source, String playerName, boolean visible) {
        // Looks up online players by name only; an offline or misspelled name fails with result 0.
        ServerPlayer targetPlayer = source.getServer().getPlayerList().getPlayerByName(playerName);
        if (targetPlayer == null) {
            source.sendFailure(Component.literal("Player '" + playerName + "' is not online."));
            return 0;
        }
        return setVisibility(source, targetPlayer, visible);
    }

    private static int setVisibility(CommandSourceStack source, ServerPlayer targetPlayer, boolean visible) {
        // A false result is reported as the BlueMap API being unavailable, and nothing is printed
        // as a success.
        boolean success = BlueMapVisibilityService.setVisible(targetPlayer.getUUID(), visible);
        if (!success) {
            source.sendFailure(Component.literal("BlueMap API is unavailable."));
            return 0;
        }

        String targetName = targetPlayer.getGameProfile().getName();
        // Acting on someone else, or running without a player entity, broadcasts the change to
        // operators; acting on oneself sends a private message.
        if (!(source.getEntity() instanceof ServerPlayer sourcePlayer) || !sourcePlayer.getUUID().equals(targetPlayer.getUUID())) {
            source.sendSuccess(() -> Component.literal((visible ? "Shown " : "Hidden ") + targetName + " on BlueMap."), true);
        } else {
            source.sendSuccess(() -> Component.literal(visible ? "Your BlueMap visibility is now enabled." : "You are now hidden from BlueMap."), false);
        }
        return 1;
    }

    private static int executeMarksHelp(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("BlueMap mark styles:"), false);
        List<String> styles = SignPoiService.getConfiguredStyleFileNames();
        if (styles.isEmpty()) {
            source.sendSuccess(() -> Component.literal("No configured styles."), false);
        } else {
            // The printed index is the X used in [poi]:style_X, so the order matches the
            // configured list; idx is copied because the message lambda needs an effectively final
            // value.
            for (int i = 0; i < styles.size(); i++) {
                int idx = i;
                String name = styles.get(i);
                source.sendSuccess(() -> Component.literal("style_" + idx + " - " + name), false);
            }
        }
        source.sendSuccess(() -> Component.literal("Sign: line 1 = [poi]:style_X (or [poi])"), false);
        source.sendSuccess(() -> Component.literal("Banner: anvil name = [poi] or [poi] Title"), false);
        source.sendSuccess(() -> Component.literal("POI assets folder: " + Config.SIGN_POI_ASSETS_DIRECTORY.get()), false);
        source.sendSuccess(() -> Component.literal("Wool block below sign/banner tints POI icon color."), false);
        return 1;
    }

    private static int executeMarksForceUpdate(CommandSourceStack source) {
        // A negative count signals that the BlueMap API is unavailable; zero or more is the number
        // of synced POI entries.
        int count = SignPoiService.forceUpdateNow(source.getServer());
        if (count < 0) {
            source.sendFailure(Component.literal("BlueMap API is unavailable right now."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Force update completed. Synced " + count + " POI entries."), true);
        return 1;
    }

}
