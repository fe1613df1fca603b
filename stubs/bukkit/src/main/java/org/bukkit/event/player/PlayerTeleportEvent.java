/*
 * Stand-in for Bukkit's PlayerTeleportEvent (not Bukkit's own code).
 */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerMoveEvent {
	public PlayerTeleportEvent(Player player, Location from, Location to) {
		super(Type.PLAYER_TELEPORT, player, from, to);
	}
}
