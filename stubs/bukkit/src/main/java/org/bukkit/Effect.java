/*
 * Stand-in for Bukkit's Effect (not Bukkit's own code).
 */
package org.bukkit;

public enum Effect {
	/**
	 * Only SMOKE, unlike Bukkit's.
	 */
	SMOKE
}
