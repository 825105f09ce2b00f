// Stand-in for the BlueMap API 2.7's Marker (not served by Maven Central).
package de.bluecolored.bluemap.api.markers;

import com.flowpowered.math.vector.Vector3d;

public abstract class Marker {
    private final String label;
    private final Vector3d position;

    protected Marker(String label, Vector3d position) {
        this.label = label;
        this.position = position;
    }

    public String getLabel() {
        return label;
    }

    public Vector3d getPosition() {
        return position;
    }
}
