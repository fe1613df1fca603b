/*
 * Stand-in for Bukkit's LightningStrikeEvent (not Bukkit's own code): cancelling it stops the
 * strike.
 */
package org.bukkit.event.weather;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.Event;

public class LightningStrikeEvent extends Event {
	private final World world;
	private boolean cancelled = false;

	/**
	 * The location is dropped; Bukkit's event keeps the bolt.
	 */
	public LightningStrikeEvent(World world, Location location) {
		super(Type.LIGHTNING_STRIKE);
		this.world = world;
	}

	public World getWorld() {
		return world;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
