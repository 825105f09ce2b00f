// Stand-in for Minecraft 1.21.1's DataFixTypes (not served by Maven Central); data fixing is not modelled.
package net.minecraft.util.datafix;

public enum DataFixTypes {
}
