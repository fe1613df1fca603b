/*
 * Stand-in for the Minecraft server's WorldServer (not its own code): sets the block light of a
 * position in the world.
 */
package net.minecraft.server;

import org.bukkit.World;

public class WorldServer {
	private final World world;

	public WorldServer(World world) {
		this.world = world;
	}

	/** Sets the light of kind 'type' at x, y, z. */
	public void a(EnumSkyBlock type, int x, int y, int z, int level) {
		// Type ignored, unlike Minecraft's.
		world.setLight(x, y, z, level);
	}
}
