// Stand-in for the BlueMap API 2.7's BlueMapMap (not served by Maven Central): a map and its marker sets.
package de.bluecolored.bluemap.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.bluecolored.bluemap.api.markers.MarkerSet;

public class BlueMapMap {
    private final String id;
    private final BlueMapWorld world;
    private final Map<String, MarkerSet> markerSets = new ConcurrentHashMap<>();

    public BlueMapMap(String id, BlueMapWorld world) {
        this.id = id;
        this.world = world;
    }

    public String getId() {
        return id;
    }

    public BlueMapWorld getWorld() {
        return world;
    }

    public Map<String, MarkerSet> getMarkerSets() {
        return markerSets;
    }
}
