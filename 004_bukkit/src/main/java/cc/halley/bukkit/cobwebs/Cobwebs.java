package cc.halley.bukkit.cobwebs;

import cc.halley.bukkit.CommonPlugin;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Spider;
import org.bukkit.event.Event;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityListener;
import org.bukkit.event.player.PlayerListener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.PluginManager;

/**
 * Places cobwebs near spiders that spawn in chunks where at least POTENTIAL spiders have already
 * spawned since players were last near.
 */
public class Cobwebs extends CommonPlugin {

	private final CobwebPlayerListener plistener = new CobwebPlayerListener();
	private final CobwebEntityListener elistener = new CobwebEntityListener();
	private final Set<Material> manmade = new HashSet<Material>();

	/**
	 * Field defaults used when config keys are absent; loadState clamps POTENTIAL to at least 1,
	 * AMOUNT to at most 100, and RANGE to 0..50.
	 */
	private int POTENTIAL = 6;
	private int AMOUNT = 5;
	private int RANGE = 16;
	
	public class ChunkAgeInfo implements Serializable {
		private static final long serialVersionUID = -6973560017884381458L;
		public long begun = 0;
		public int spiders = 0;
	}
	/**
	 * Keyed by getChunkID; an entry is removed whenever a player comes near the chunk, which
	 * restarts its spider count.
	 */
	private Map<String, ChunkAgeInfo> ages = new HashMap<String, ChunkAgeInfo> ();
	/**
	 * Cap on tracked chunks, since entries are only removed by touchChunk.
	 */
	private final int MAX_AGES = 1000;

	@Override
	public void registerEvents (PluginManager pm) {

		pm.registerEvent(Event.Type.PLAYER_MOVE, plistener, Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.CREATURE_SPAWN, elistener, Event.Priority.Normal, this);
	}

	@Override
	public void loadState () {

		POTENTIAL = this.getConfig().getInt("cobwebs.potential", POTENTIAL);
		if (POTENTIAL < 1) POTENTIAL = 1;

		AMOUNT = this.getConfig().getInt("cobwebs.amount", AMOUNT);
		if (AMOUNT > 100) AMOUNT = 100;

		RANGE = this.getConfig().getInt("cobwebs.range", RANGE);
		// A negative range is mirrored, so -20 acts as 20.
		if (RANGE < 0) RANGE = -RANGE;
		if (RANGE > 50) RANGE = 50;

		// Disabling forces AMOUNT to 0, which makes the spawn handler return at once.
		if (!this.getConfig().getBoolean("cobwebs.enabled", true)) AMOUNT = 0;

		// Built once; reloading keeps the existing set. Every Material not listed as natural
		// counts as manmade.
		if (manmade.isEmpty()) {
			Material[] natural = {
					Material.AIR, Material.STONE, Material.DIRT, Material.BEDROCK,
					Material.LEAVES, Material.CACTUS,
					Material.RED_ROSE, Material.YELLOW_FLOWER, Material.LONG_GRASS, Material.VINE,
					Material.SUGAR_CANE_BLOCK, Material.RED_MUSHROOM, Material.BROWN_MUSHROOM,
					Material.CLAY, Material.LOG, Material.COAL_ORE, Material.LAPIS_ORE,
					Material.IRON_ORE, Material.GOLD_ORE, Material.REDSTONE_ORE,
					Material.DIAMOND_ORE, Material.GRASS, Material.GRAVEL, Material.MYCEL,
					Material.HUGE_MUSHROOM_1, Material.HUGE_MUSHROOM_2,
					Material.LAVA, Material.STATIONARY_LAVA, Material.WATER, Material.STATIONARY_WATER,
					Material.ICE, Material.SNOW, Material.SAND, Material.SANDSTONE,
					Material.SOUL_SAND, Material.NETHER_WARTS, Material.NETHERRACK,
					Material.GLOWSTONE,
			};

			for (Material each : Material.values()) {
				manmade.add(each);
			}
			for (Material each : natural) {
				manmade.remove(each);
			}
		}
	}

	@Override
	public void saveState () {
	}

	public String getChunkID (Chunk chunk) {
		// A null chunk maps to "", so all null chunks share one key.
		if (chunk == null) return "";
		StringBuilder stb = new StringBuilder(chunk.getWorld().getName());
		stb.append(":X");
		stb.append(chunk.getX());
		stb.append(",Z");
		stb.append(chunk.getZ());
		return stb.toString();
	}

	/**
	 * mark chunk as in use by a player
	 * @param chunk
	 */
	public void touchChunk (Chunk chunk) {
		String id = getChunkID(chunk);
		if (!ages.containsKey(id)) return;
		ages.remove(id);
	}

	/**
	 * mark chunk and its four neighbor chunks in use by a player
	 * @param loc
	 */
	public void touchNeighborhood (Location loc) {
		touchChunk(loc.getChunk());
		// Offsets of 16 blocks reach the four edge-adjacent chunks; diagonal chunks are not
		// touched.
		touchChunk(loc.clone().add(16, 0, 0).getChunk());
		touchChunk(loc.clone().add(-16, 0, 0).getChunk());
		touchChunk(loc.clone().add(0, 0, 16).getChunk());
		touchChunk(loc.clone().add(0, 0, -16).getChunk());
	}

	/**
	 * @param chunk
	 * @return infestation count
	 */
	public int infestChunk (Chunk chunk) {
		ChunkAgeInfo info;
		String id = getChunkID(chunk);
		if (ages.containsKey(id)) {
			info = ages.get(id);
		} else {
			// no info yet
			if (ages.size() >= MAX_AGES) return 1;
			info = new ChunkAgeInfo();
			info.begun = System.currentTimeMillis();
			// really should prune the map somehow
			ages.put(id, info);
		}
		info.spiders += 1;
		return info.spiders;
	}

	public Block getRandomRelative (Block point, int distance) {
		// Offset lies in [-distance, distance]; the +.5 rounds, so with distance 16 the values run
		// from -16 to 16, with the ends half as likely.
		int dx = (int)(Math.random() * distance * 2 + .5) - distance;
		int dz = (int)(Math.random() * distance * 2 + .5) - distance;
		return point.getRelative(dx, 0, dz);
	}

	/**
	 * @param point
	 * @param direction
	 * @return direct relative, or null if a vertical step does not move exactly one block
	 */
	public Block getRelative (Block point, BlockFace direction) {
		if (point == null) return null;
		int py = point.getY();
		point = point.getRelative(direction);
		// Null from getRelative ends the findFirst and findLast scans, so a vertical move that
		// does not change Y by exactly one stops a scan.
		if ((direction == BlockFace.UP || direction == BlockFace.DOWN) && point != null) {
			// vertical steps must move exactly one block.
			if (Math.abs(point.getY() - py) != 1) point = null;
		}
		return point;
	}

	/**
	 * iterate over range of blocks starting and including point.
	 * if exclusive is false, find the last block up to limit matching material;
	 * else find the last block up to limit not matching material.
	 *
	 * @param point
	 * @param direction
	 * @param match the block material.
	 * @param limit max number of steps
	 * @param exclusive whether not to find matches
	 * @return block or null
	 */
	public Block findLastBlock (Block point, BlockFace direction, Material match, int limit, boolean exclusive) {
		Block last = null;
		while (point != null && limit > 0) {
			// XOR against exclusive: with exclusive true, non-matching blocks are recorded.
			if (exclusive != (point.getType() == match)) {
				last = point;
			}
			point = getRelative(point, direction);
			limit -= 1;
		}
		return last;
	}

	/**
	 * iterate over range of blocks starting and including point.
	 * if exclusive is false, find the last block up to limit matching one of the materials;
	 * else find the last block up to limit matching none of them.
	 *
	 * @param point
	 * @param direction
	 * @param matches the block materials.
	 * @param limit max number of steps
	 * @param exclusive whether to find matches or non-matches
	 * @return block or null
	 */
	public Block findLastBlock (Block point, BlockFace direction, Set<Material> matches, int limit, boolean exclusive) {
		Block last = null;
		while (point != null && limit > 0) {
			if (exclusive != matches.contains(point.getType())) {
				last = point;
			}
			point = getRelative(point, direction);
			limit -= 1;
		}
		return last;
	}

	/**
	 * iterate over range of blocks starting and including point.
	 * if exclusive is false, find the first block up to limit matching material;
	 * else find the first block not matching material
	 *
	 * @param point starting point
	 * @param direction
	 * @param match the block material.
	 * @param limit max number of steps
	 * @param exclusive whether to find matches or non-matches
	 * @return block or null
	 */
	public Block findFirstBlock (Block point, BlockFace direction, Material match, int limit, boolean exclusive) {
		while (point != null && limit > 0) {
			if (exclusive != (match == point.getType())) {
				return point;
			}
			point = getRelative(point, direction);
			limit -= 1;
		}
		return null;
	}

	/**
	 * iterate over range of blocks starting and including point.
	 * if exclusive is false, find the first block up to limit matching one of the materials;
	 * else find the first block matching none of them
	 *
	 * @param point starting point
	 * @param direction
	 * @param matches the block materials.
	 * @param limit max number of steps
	 * @param exclusive whether to find matches or non-matches
	 * @return block or null
	 */
	public Block findFirstBlock (Block point, BlockFace direction, Set<Material> matches, int limit, boolean exclusive) {
		while (point != null && limit > 0) {
			if (exclusive != matches.contains(point.getType())) {
				return point;
			}
			point = getRelative(point, direction);
			limit -= 1;
		}
		return null;
	}

	public Block findWebSite (Block nearby) {
		if (nearby == null) return null;
		// starting point up
		Block point = findLastBlock(nearby, BlockFace.UP, Material.AIR, 128, true);
		if (point == null) return null;
		// random scan down between [0,40] -- DOES get under bridges and in caves
		int range = (int)(Math.random() * 40);
		// stop at manmade object (like a bridge)
		point = findLastBlock(point, BlockFace.DOWN, manmade, range, false);
		if (point == null) return null;
		// return random spot from surrounding cardinal directions
		BlockFace[] neighbors = { BlockFace.NORTH, BlockFace.WEST, BlockFace.SOUTH, BlockFace.EAST, BlockFace.DOWN };
		// A random start index with wrap-around checks all five faces once, beginning at a random
		// one.
		int i = (int)(Math.random() * neighbors.length);
		for (int j = 0; j < neighbors.length; j++) {
			Block site = point.getRelative(neighbors[(i+j) % neighbors.length]);
			// later we can add more blocks that get replaced by a web.
			if (site.getType() == Material.AIR) return site;
		}
		return null;
	}

	public class CobwebPlayerListener extends PlayerListener {
		public Location origin;
		public Location destination;

		@Override
		public void onPlayerMove (PlayerMoveEvent event) {
			// mark a neighborhood of chunks every time player enters new chunk
			Block now = event.getTo().getBlock();
			if (now == null) return;
			Block old = event.getFrom().getBlock();
			// Chunks are compared by reference, so a new Chunk object for the same chunk also
			// counts as entering.
			if (old == null || old.getChunk() != now.getChunk()) {
				touchNeighborhood(now.getLocation());
			}
		}
	}

	public class CobwebEntityListener extends EntityListener {
		public Location origin;
		public Location destination;

		@Override
		public void onCreatureSpawn (CreatureSpawnEvent event) {
			if (AMOUNT <= 0) return;

			Entity spawned = event.getEntity();
			if (!(spawned instanceof Spider)) return;
			Block where = spawned.getLocation().getBlock();
			if (where == null) return;
			where = where.getRelative(BlockFace.DOWN);
			if (where == null) return;

			// we only care if Spider spawns in a wilderness
			Chunk chunk = where.getChunk();
			int gathered = infestChunk(chunk);
			// With POTENTIAL 6, webs appear from the seventh spider recorded in the chunk.
			if (gathered <= POTENTIAL) return;

			for (int i = 0; i < AMOUNT; i++) {
				Block scatter = getRandomRelative(where, RANGE);
				Block block = findWebSite(scatter);
				if (block == null) continue;
				block.setType(Material.WEB);
				// Each placed web clears the chunk's count, so after webs the next spiders start
				// counting from 1 again.
				touchChunk(chunk);
			}
		}
	}
}
