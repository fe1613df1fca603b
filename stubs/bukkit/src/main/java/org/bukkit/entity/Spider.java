/*
 * Stand-in for Bukkit's Spider (not Bukkit's own code).
 */
package org.bukkit.entity;

import org.bukkit.Location;

public class Spider extends Entity {
	public Spider(Location location) {
		super(location);
	}
}
