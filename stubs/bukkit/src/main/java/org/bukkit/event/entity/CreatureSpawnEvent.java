/*
 * Stand-in for Bukkit's CreatureSpawnEvent (not Bukkit's own code).
 */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class CreatureSpawnEvent extends Event {
	private final Entity entity;

	public CreatureSpawnEvent(Entity entity) {
		super(Type.CREATURE_SPAWN);
		this.entity = entity;
	}

	public Entity getEntity() {
		return entity;
	}
}
