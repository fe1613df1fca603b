/*
 * Stand-in for Bukkit's PlayerItemHeldEvent (not Bukkit's own code): fired before the held slot
 * changes.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerItemHeldEvent extends PlayerEvent {
	private final int previous;
	private final int current;

	public PlayerItemHeldEvent(Player player, int previous, int current) {
		super(Type.PLAYER_ITEM_HELD, player);
		this.previous = previous;
		this.current = current;
	}

	public int getPreviousSlot() {
		return previous;
	}

	public int getNewSlot() {
		return current;
	}
}
