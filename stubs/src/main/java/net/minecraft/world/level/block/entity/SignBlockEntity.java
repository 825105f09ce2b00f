// Stand-in for Minecraft 1.21.1's SignBlockEntity (not served by Maven Central): two sides of text and
// the player who has the edit screen open, if any.
package net.minecraft.world.level.block.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();
    private UUID playerWhoMayEdit;

    public SignBlockEntity(BlockPos pos) {
        super(pos);
    }

    public SignText getFrontText() {
        return frontText;
    }

    public SignText getBackText() {
        return backText;
    }

    public boolean setText(SignText text, boolean isFrontText) {
        if (isFrontText) {
            frontText = text;
        } else {
            backText = text;
        }
        return true;
    }

    public UUID getPlayerWhoMayEdit() {
        return playerWhoMayEdit;
    }

    public void setAllowedPlayerEditor(UUID playerWhoMayEdit) {
        this.playerWhoMayEdit = playerWhoMayEdit;
    }
}
