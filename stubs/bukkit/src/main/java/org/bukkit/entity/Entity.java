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

	/** Moves the entity, into another world too. */
	public void setLocation(Location location) {
		if (location.getWorld() != getWorld()) {
			getWorld().getEntities().remove(this);
			location.getWorld().getEntities().add(this);
		}
		this.location = location.clone();
	}

	public World getWorld() {
		return location.getWorld();
	}

	public Server getServer() {
		return getWorld().getServer();
	}
}
