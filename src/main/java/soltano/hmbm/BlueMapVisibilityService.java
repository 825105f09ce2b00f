package soltano.hmbm;

import de.bluecolored.bluemap.api.BlueMapAPI;

import java.util.Optional;
import java.util.UUID;

/**
 * Shows or hides a player on BlueMap's web map.
 */
public final class BlueMapVisibilityService {

    private BlueMapVisibilityService() {}

    /**
     * Returns false without changing anything when BlueMap is not loaded.
     */
    public static boolean setVisible(UUID playerUuid, boolean visible) {
        Optional<BlueMapAPI> apiOptional = BlueMapAPI.getInstance();
        if (apiOptional.isEmpty()) {
            return false;
        }

        apiOptional.get().getWebApp().setPlayerVisibility(playerUuid, visible);
        return true;
    }
}
