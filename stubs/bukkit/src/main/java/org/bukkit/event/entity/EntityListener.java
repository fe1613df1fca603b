/*
 * Stand-in for Bukkit's old-API EntityListener (not Bukkit's own code).
 */
package org.bukkit.event.entity;

import org.bukkit.event.Listener;

public class EntityListener implements Listener {
	public void onCreatureSpawn(CreatureSpawnEvent event) {
	}
}
