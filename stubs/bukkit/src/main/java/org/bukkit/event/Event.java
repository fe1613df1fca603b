/*
 * Stand-in for Bukkit's Event (not Bukkit's own code): each event knows its Event.Type, which the
 * old registerEvent API matches on.
 */
package org.bukkit.event;

public abstract class Event {
	public enum Type {
		PLAYER_JOIN, PLAYER_QUIT, PLAYER_MOVE, PLAYER_TELEPORT, PLAYER_RESPAWN, PLAYER_ITEM_HELD,
		CREATURE_SPAWN, REDSTONE_CHANGE, LIGHTNING_STRIKE
	}

	public enum Priority {
		Normal
	}

	private final Type type;

	protected Event(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}
}
