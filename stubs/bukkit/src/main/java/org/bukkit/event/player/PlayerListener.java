/*
 * Stand-in for Bukkit's old-API PlayerListener (not Bukkit's own code): registerEvent calls the
 * method that matches the event's type.
 */
package org.bukkit.event.player;

import org.bukkit.event.Listener;

public class PlayerListener implements Listener {
	public void onPlayerJoin(PlayerJoinEvent event) {
	}

	public void onPlayerQuit(PlayerQuitEvent event) {
	}

	public void onPlayerRespawn(PlayerRespawnEvent event) {
	}

	public void onPlayerMove(PlayerMoveEvent event) {
	}

	public void onPlayerTeleport(PlayerTeleportEvent event) {
	}

	public void onItemHeldChange(PlayerItemHeldEvent event) {
	}
}
