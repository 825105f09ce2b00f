// Stand-in for NeoForge 21.1's PlayerInteractEvent (not served by Maven Central).
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

public abstract class PlayerInteractEvent extends Event {
    private final Entity player;
    private final BlockPos pos;

    protected PlayerInteractEvent(Entity player, BlockPos pos) {
        this.player = player;
        this.pos = pos;
    }

    public Entity getEntity() {
        return player;
    }

    public BlockPos getPos() {
        return pos;
    }

    /**
     * Lacks the real event's hand, hit result and cancellation.
     */
    public static class RightClickBlock extends PlayerInteractEvent {
        public RightClickBlock(Entity player, BlockPos pos) {
            super(player, pos);
        }
    }
}
