/*
 * Stand-in for Bukkit's BlockFace (not Bukkit's own code): the six directions to a neighbour.
 */
package org.bukkit.block;

public enum BlockFace {
	/**
	 * Only six faces; Bukkit also has diagonal faces and SELF.
	 */
	NORTH(0, 0, -1), EAST(1, 0, 0), SOUTH(0, 0, 1), WEST(-1, 0, 0), UP(0, 1, 0), DOWN(0, -1, 0);

	private final int dx;
	private final int dy;
	private final int dz;

	private BlockFace(int dx, int dy, int dz) {
		this.dx = dx;
		this.dy = dy;
		this.dz = dz;
	}

	public int getModX() {
		return dx;
	}

	public int getModY() {
		return dy;
	}

	public int getModZ() {
		return dz;
	}
}
