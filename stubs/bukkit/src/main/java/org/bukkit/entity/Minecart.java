/*
 * Stand-in for Bukkit's Minecart (not Bukkit's own code).
 */
package org.bukkit.entity;

import org.bukkit.Location;

public class Minecart extends Entity {
	public Minecart(Location location) {
		super(location);
	}
}
