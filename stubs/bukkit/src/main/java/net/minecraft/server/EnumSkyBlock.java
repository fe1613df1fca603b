/*
 * Stand-in for the Minecraft server's EnumSkyBlock (not its own code): the kind of light.
 */
package net.minecraft.server;

public enum EnumSkyBlock {
	/**
	 * No SKY, unlike Minecraft.
	 */
	BLOCK
}
