/*
 * Stand-in for Bukkit's PlayerQuitEvent (not Bukkit's own code).
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
	public PlayerQuitEvent(Player player) {
		super(Type.PLAYER_QUIT, player);
	}
}
