// Stand-in for the BlueMap API 2.7's POIMarker (not served by Maven Central): a point with an icon,
// whose default is BlueMap's own POI icon.
package de.bluecolored.bluemap.api.markers;

import com.flowpowered.math.vector.Vector2i;
import com.flowpowered.math.vector.Vector3d;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class POIMarker extends Marker {
    private final String detail;
    private final String iconAddress;
    private final Vector2i anchor;
    private final Set<String> styleClasses;

    private POIMarker(Builder builder) {
        super(builder.label, builder.position);
        this.detail = builder.detail != null ? builder.detail : builder.label;
        // Without icon() or defaultIcon() the address and anchor stay null here, whereas BlueMap's
        // POIMarker falls back to its default icon.
        this.iconAddress = builder.iconAddress;
        this.anchor = builder.anchor;
        this.styleClasses = builder.styleClasses;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getDetail() {
        return detail;
    }

    public String getIconAddress() {
        return iconAddress;
    }

    public Vector2i getAnchor() {
        return anchor;
    }

    public Set<String> getStyleClasses() {
        return styleClasses;
    }

    public static class Builder {
        private String label;
        private String detail;
        private Vector3d position;
        private String iconAddress;
        private Vector2i anchor;
        private final Set<String> styleClasses = new LinkedHashSet<>();

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder detail(String detail) {
            this.detail = detail;
            return this;
        }

        public Builder position(double x, double y, double z) {
            this.position = new Vector3d(x, y, z);
            return this;
        }

        public Builder icon(String iconAddress, int anchorX, int anchorY) {
            this.iconAddress = iconAddress;
            this.anchor = new Vector2i(anchorX, anchorY);
            return this;
        }

        public Builder defaultIcon() {
            return icon("assets/poi.svg", 25, 45);
        }

        public Builder styleClasses(String... styleClasses) {
            this.styleClasses.addAll(List.of(styleClasses));
            return this;
        }

        public POIMarker build() {
            return new POIMarker(this);
        }
    }
}
