// Stand-in for the BlueMap API 2.7's BlueMapWorld (not served by Maven Central): a world that maps render.
package de.bluecolored.bluemap.api;

public class BlueMapWorld {
}
