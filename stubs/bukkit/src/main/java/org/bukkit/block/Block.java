/*
 * Stand-in for Bukkit's Block (not Bukkit's own code): one position in a world; equal by world
 * and position. Type and data live in the World.
 */
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/**
 * A concrete class here, whereas Bukkit's Block is an interface; each call reads or writes the
 * type and data stored in the world.
 */
public class Block {
	private final World world;
	private final int x;
	private final int y;
	private final int z;

	public Block(World world, int x, int y, int z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int getY() {
		return y;
	}

	public Material getType() {
		return Material.getMaterial(world.getTypeId(x, y, z));
	}

	public void setType(Material type) {
		world.setBlock(x, y, z, type, 0, true);
	}

	public byte getData() {
		return (byte) world.getData(x, y, z);
	}

	public void setData(byte data) {
		world.setBlock(x, y, z, getType(), data, true);
	}

	public byte getLightLevel() {
		return (byte) world.getLight(x, y, z);
	}

	public boolean isLiquid() {
		Material type = getType();
		return type == Material.WATER || type == Material.STATIONARY_WATER || type == Material.LAVA
				|| type == Material.STATIONARY_LAVA;
	}

	public Block getRelative(int dx, int dy, int dz) {
		return world.getBlockAt(x + dx, y + dy, z + dz);
	}

	public Block getRelative(BlockFace face) {
		return getRelative(face.getModX(), face.getModY(), face.getModZ());
	}

	public Chunk getChunk() {
		return world.getChunkAt(x >> 4, z >> 4);
	}

	public Location getLocation() {
		return new Location(world, x, y, z);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Block)) {
			return false;
		}
		Block block = (Block) other;
		return block.world == world && block.x == x && block.y == y && block.z == z;
	}

	@Override
	public int hashCode() {
		return (x * 31 + y) * 31 + z;
	}

	@Override
	public String toString() {
		return "Block{" + world.getName() + " " + x + " " + y + " " + z + " " + getType() + "}";
	}
}
