/*
 * Stand-in for Bukkit's World (not Bukkit's own code): blocks with type and data (AIR where none
 * was set), block light, a storm flag, entities, one Chunk object per chunk, lightning and effects.
 */
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.weather.LightningStrikeEvent;

public class World {
	/** Blocks are kept from y 0 to HEIGHT - 1. */
	public static final int HEIGHT = 128;

	private final Server server;
	private final String name;
	private boolean storm = false;
	private final Map<String, int[]> blocks = new HashMap<String, int[]>();
	private final Map<String, Integer> light = new HashMap<String, Integer>();
	private final Map<String, Chunk> chunks = new HashMap<String, Chunk>();
	private final List<Entity> entities = new ArrayList<Entity>();
	private final List<String> strikes = new ArrayList<String>();
	private final List<String> effects = new ArrayList<String>();

	public World(Server server, String name) {
		this.server = server;
		this.name = name;
	}

	public Server getServer() {
		return server;
	}

	public String getName() {
		return name;
	}

	public boolean hasStorm() {
		return storm;
	}

	public void setStorm(boolean storm) {
		this.storm = storm;
	}

	/**
	 * Returns the live list, which addEntity and quitting edit; Bukkit returns a new list each
	 * call.
	 */
	public List<Entity> getEntities() {
		return entities;
	}

	public List<Player> getPlayers() {
		List<Player> players = new ArrayList<Player>();
		for (Entity entity : entities) {
			if (entity instanceof Player) {
				players.add((Player) entity);
			}
		}
		return players;
	}

	public Block getBlockAt(int x, int y, int z) {
		return new Block(this, x, y, z);
	}

	public Block getBlockAt(Location loc) {
		return getBlockAt(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
	}

	public Chunk getChunkAt(int cx, int cz) {
		String key = cx + "," + cz;
		Chunk chunk = chunks.get(key);
		if (chunk == null) {
			chunk = new Chunk(this, cx, cz);
			chunks.put(key, chunk);
		}
		return chunk;
	}

	public Chunk getChunkAt(Location loc) {
		return getChunkAt(loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
	}

	/** Fires a LightningStrikeEvent and, unless it was cancelled, records and prints the strike. */
	public void strikeLightning(Location loc) {
		strike(loc, "strike");
	}

	public void strikeLightningEffect(Location loc) {
		strike(loc, "strike (effect only)");
	}

	private void strike(Location loc, String what) {
		LightningStrikeEvent event = new LightningStrikeEvent(this, loc);
		server.getPluginManager().callEvent(event);
		String line = what + " at " + where(loc);
		if (event.isCancelled()) {
			server.print(line + " cancelled");
			return;
		}
		strikes.add(line);
		server.print(line);
	}

	/** The strikes that were not cancelled, as printed. */
	public List<String> getStrikes() {
		return strikes;
	}

	/**
	 * radius is ignored and the effect is only recorded; Bukkit sends it to players within radius.
	 */
	public void playEffect(Location loc, Effect effect, int data, int radius) {
		String line = effect + " " + data + " at " + where(loc);
		effects.add(line);
		server.print("effect " + line);
	}

	public List<String> getEffects() {
		return effects;
	}

	private static String where(Location loc) {
		return loc.getBlockX() + " " + loc.getBlockY() + " " + loc.getBlockZ();
	}

	private static String key(int x, int y, int z) {
		return x + "," + y + "," + z;
	}

	public int getTypeId(int x, int y, int z) {
		int[] block = blocks.get(key(x, y, z));
		return block == null ? 0 : block[0];
	}

	public int getData(int x, int y, int z) {
		int[] block = blocks.get(key(x, y, z));
		return block == null ? 0 : block[1];
	}

	/**
	 * Sets a block; a new type clears the light set at that block. Changes are printed when
	 * 'report' is on (changes made by plugins).
	 */
	public void setBlock(int x, int y, int z, Material type, int data, boolean report) {
		String key = key(x, y, z);
		boolean changed = getTypeId(x, y, z) != type.getId() || getData(x, y, z) != data;
		blocks.put(key, new int[] { type.getId(), data });
		if (report && changed) {
			server.print("block " + x + " " + y + " " + z + " " + type + " " + data);
		}
		if (light.remove(key) != null && report) {
			server.print("light " + x + " " + y + " " + z + " 0");
		}
	}

	public int getLight(int x, int y, int z) {
		Integer level = light.get(key(x, y, z));
		return level == null ? 0 : level;
	}

	public void setLight(int x, int y, int z, int level) {
		light.put(key(x, y, z), level);
		server.print("light " + x + " " + y + " " + z + " " + level);
	}
}
