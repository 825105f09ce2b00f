// Stand-in for the BlueMap API 2.7's BlueMapAPI (not served by Maven Central). BlueMap itself (the
// renderer and web server) is not rebuilt: an instance is present once registered, maps one platform
// world (a ServerLevel here) to a BlueMapWorld, and keeps its maps and its web app.
package de.bluecolored.bluemap.api;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class BlueMapAPI {
    private static BlueMapAPI instance;

    private final WebApp webApp;
    private final Map<Object, BlueMapWorld> worlds = new HashMap<>();
    private final List<BlueMapMap> maps = new ArrayList<>();

    public BlueMapAPI(Path webRoot) {
        this.webApp = new WebApp(webRoot);
    }

    public static Optional<BlueMapAPI> getInstance() {
        return Optional.ofNullable(instance);
    }

    public static synchronized boolean registerInstance(BlueMapAPI api) {
        if (instance != null) {
            return false;
        }
        instance = api;
        return true;
    }

    public static synchronized boolean unregisterInstance(BlueMapAPI api) {
        if (instance != api) {
            return false;
        }
        instance = null;
        return true;
    }

    /** Adds a map that renders the given platform world. */
    public BlueMapMap addMap(String id, Object platformWorld) {
        BlueMapMap map = new BlueMapMap(id, worlds.computeIfAbsent(platformWorld, world -> new BlueMapWorld()));
        maps.add(map);
        return map;
    }

    public Optional<BlueMapWorld> getWorld(Object world) {
        return Optional.ofNullable(worlds.get(world));
    }

    public Collection<BlueMapMap> getMaps() {
        return maps;
    }

    public WebApp getWebApp() {
        return webApp;
    }
}
