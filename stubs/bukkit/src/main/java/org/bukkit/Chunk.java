/*
 * Stand-in for Bukkit's Chunk (not Bukkit's own code): a 16 x 16 column area of a world; the
 * world keeps one Chunk object per chunk, so == tells chunks apart.
 */
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public class Chunk {
	private final World world;
	private final int x;
	private final int z;

	public Chunk(World world, int x, int z) {
		this.world = world;
		this.x = x;
		this.z = z;
	}

	public World getWorld() {
		return world;
	}

	public int getX() {
		return x;
	}

	public int getZ() {
		return z;
	}

	/** A block by chunk-local x and z (0 to 15). */
	public Block getBlock(int bx, int y, int bz) {
		return world.getBlockAt((x << 4) + bx, y, (z << 4) + bz);
	}

	public Entity[] getEntities() {
		List<Entity> inside = new ArrayList<Entity>();
		for (Entity entity : world.getEntities()) {
			if (world.getChunkAt(entity.getLocation()) == this) {
				inside.add(entity);
			}
		}
		return inside.toArray(new Entity[inside.size()]);
	}

	/**
	 * Flags are ignored, and the result reads the live world.
	 */
	public ChunkSnapshot getChunkSnapshot(boolean maxBlockY, boolean biome, boolean biomeTemp) {
		return new ChunkSnapshot(this);
	}
}
