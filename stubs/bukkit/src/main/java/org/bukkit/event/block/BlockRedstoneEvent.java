/*
 * Stand-in for Bukkit's BlockRedstoneEvent (not Bukkit's own code).
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's, keeps no old current, only the new.
 */
public class BlockRedstoneEvent extends Event {
	private final Block block;
	private int newCurrent;

	public BlockRedstoneEvent(Block block, int newCurrent) {
		super(Type.REDSTONE_CHANGE);
		this.block = block;
		this.newCurrent = newCurrent;
	}

	public Block getBlock() {
		return block;
	}

	public int getNewCurrent() {
		return newCurrent;
	}

	public void setNewCurrent(int newCurrent) {
		this.newCurrent = newCurrent;
	}
}
