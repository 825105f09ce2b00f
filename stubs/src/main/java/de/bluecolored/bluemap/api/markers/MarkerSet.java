// Stand-in for the BlueMap API 2.7's MarkerSet (not served by Maven Central).
package de.bluecolored.bluemap.api.markers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MarkerSet {
    private final String label;
    private final boolean toggleable;
    private final boolean defaultHidden;
    private final Map<String, Marker> markers = new ConcurrentHashMap<>();

    private MarkerSet(String label, boolean toggleable, boolean defaultHidden) {
        this.label = label;
        this.toggleable = toggleable;
        this.defaultHidden = defaultHidden;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getLabel() {
        return label;
    }

    public boolean isToggleable() {
        return toggleable;
    }

    public boolean isDefaultHidden() {
        return defaultHidden;
    }

    public Map<String, Marker> getMarkers() {
        return markers;
    }

    public void put(String key, Marker marker) {
        markers.put(key, marker);
    }

    public Marker remove(String key) {
        return markers.remove(key);
    }

    public static class Builder {
        private String label;
        private boolean toggleable = true;
        private boolean defaultHidden;

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        /**
         * A null argument throws here when unboxed, while BlueMap's builder stores a Boolean and
         * treats null as unset, keeping the default.
         */
        public Builder toggleable(Boolean toggleable) {
            this.toggleable = toggleable;
            return this;
        }

        public Builder defaultHidden(Boolean defaultHidden) {
            this.defaultHidden = defaultHidden;
            return this;
        }

        public MarkerSet build() {
            return new MarkerSet(label, toggleable, defaultHidden);
        }
    }
}
