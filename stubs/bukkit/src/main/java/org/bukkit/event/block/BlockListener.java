/*
 * Stand-in for Bukkit's old-API BlockListener (not Bukkit's own code).
 */
package org.bukkit.event.block;

import org.bukkit.event.Listener;

public class BlockListener implements Listener {
	public void onBlockRedstoneChange(BlockRedstoneEvent event) {
	}
}
