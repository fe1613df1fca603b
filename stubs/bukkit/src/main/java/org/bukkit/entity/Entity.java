/*
 * Stand-in for Bukkit's Entity (not Bukkit's own code): something with a location in a world.
 */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;

public class Entity {
	private Location location;

	public Entity(Location location) {
		this.location = location.clone();
	}

	/** A copy of where the entity is. */
	public Location getLocation() {
		return location.clone();
	}

	/** Moves the entity within its world. */
	public void setLocation(Location location) {
		this.location = location.clone();
	}

	public World getWorld() {
		return location.getWorld();
	}

	public Server getServer() {
		return getWorld().getServer();
	}
}
