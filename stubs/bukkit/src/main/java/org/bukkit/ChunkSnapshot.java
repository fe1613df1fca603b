/*
 * Stand-in for Bukkit's ChunkSnapshot (not Bukkit's own code): reads block types of one chunk by
 * chunk-local x and z.
 */
package org.bukkit;

/**
 * Reads the live world; Bukkit's copies.
 */
public class ChunkSnapshot {
	private final Chunk chunk;

	public ChunkSnapshot(Chunk chunk) {
		this.chunk = chunk;
	}

	/** The highest y whose block is not AIR, or 0 for an empty column. */
	public int getHighestBlockYAt(int x, int z) {
		for (int y = World.HEIGHT - 1; y > 0; y--) {
			if (getBlockTypeId(x, y, z) != Material.AIR.getId()) {
				return y;
			}
		}
		return 0;
	}

	public int getBlockTypeId(int x, int y, int z) {
		return chunk.getWorld().getTypeId((chunk.getX() << 4) + x, y, (chunk.getZ() << 4) + z);
	}
}
