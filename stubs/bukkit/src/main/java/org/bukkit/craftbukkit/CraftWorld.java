/*
 * Stand-in for CraftBukkit's CraftWorld (not CraftBukkit's own code): the World that the server
 * creates, with the handle of the underlying server world.
 */
package org.bukkit.craftbukkit;

import net.minecraft.server.WorldServer;

import org.bukkit.Server;
import org.bukkit.World;

public class CraftWorld extends World {
	public CraftWorld(Server server, String name) {
		super(server, name);
	}

	/**
	 * Each call makes a new handle; CraftBukkit returns its one server world.
	 */
	public WorldServer getHandle() {
		return new WorldServer(this);
	}
}
