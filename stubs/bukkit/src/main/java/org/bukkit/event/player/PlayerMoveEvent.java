/*
 * Stand-in for Bukkit's PlayerMoveEvent (not Bukkit's own code).
 */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Unlike Bukkit's, it cannot be cancelled or redirected.
 */
public class PlayerMoveEvent extends PlayerEvent {
	private final Location from;
	private final Location to;

	public PlayerMoveEvent(Player player, Location from, Location to) {
		this(Type.PLAYER_MOVE, player, from, to);
	}

	protected PlayerMoveEvent(Type type, Player player, Location from, Location to) {
		super(type, player);
		this.from = from;
		this.to = to;
	}

	public Location getFrom() {
		return from;
	}

	public Location getTo() {
		return to;
	}
}
