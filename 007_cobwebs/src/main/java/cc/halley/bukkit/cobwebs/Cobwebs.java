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

public class Cobwebs extends CommonPlugin
{
	private final CobwebPlayerListener plistener = new CobwebPlayerListener();
	private final CobwebEntityListener elistener = new CobwebEntityListener();
	private final Set<Material> manmade = new HashSet<Material>();
	
	private int THRESHOLD = 5;
	private int AMOUNT = 10;
	private int RANGE = 20;

	// Structure for aging information.
	public class ChunkAgeInfo implements Serializable
	{
		private static final long serialVersionUID = -6973560017884381458L;

		public int spiders = 0;
	}

	// Map chunk ID strings to age information.
	private Map<String, ChunkAgeInfo> ages = new HashMap<String, ChunkAgeInfo>();

	// Safety limit to prevent ages from getting too large.
	private final int MAX_AGES = 500;
	
	@Override
	public void registerEvents(PluginManager pm)
	{
		pm.registerEvent(Event.Type.PLAYER_MOVE, plistener, Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.CREATURE_SPAWN, elistener, Event.Priority.Normal, this);
	}
	
	/**
	 * Load vital configuration.
	 */
	@Override
	public void loadState()
	{
		// Build the "manmade" material list.
		if (manmade.isEmpty())
		{
			Material naturals[] = { Material.AIR, Material.STONE, Material.DIRT,
					Material.BEDROCK, Material.LEAVES, Material.CACTUS,
					Material.RED_ROSE, Material.YELLOW_FLOWER,
					Material.LONG_GRASS, Material.VINE,
					Material.SUGAR_CANE_BLOCK, Material.RED_MUSHROOM,
					Material.BROWN_MUSHROOM, Material.CLAY, Material.LOG,
					Material.COAL_ORE, Material.LAPIS_ORE, Material.IRON_ORE,
					Material.GOLD_ORE, Material.REDSTONE_ORE,
					Material.DIAMOND_ORE, Material.GRASS, Material.GRAVEL,
					Material.MYCEL, Material.HUGE_MUSHROOM_1,
					Material.HUGE_MUSHROOM_2, Material.LAVA,
					Material.STATIONARY_LAVA, Material.WATER,
					Material.STATIONARY_WATER, Material.ICE, Material.SNOW,
					Material.SAND, Material.SANDSTONE, Material.SOUL_SAND,
					Material.NETHER_WARTS, Material.NETHERRACK,
					Material.GLOWSTONE };

			// Everything starts out as man-made.
			for (Material each : Material.values())
			{
				// Every material starts as man-made. The natural ones are then removed, so a
				// material not in naturals always counts as man-made.
				manmade.add(each);
			}

			// Remove the naturals from the set.
			for (Material each : naturals)
			{
				manmade.remove(each);
			}
		}
	}
	
	/**
	 * Nothing to save.
	 */
	@Override
	public void saveState()
	{
	}
	
	/**
	 * Get a chunk ID string in chunkmap format.
	 * 
	 * @param chunk Chunk to get ID string for.
	 * @return Chunk ID string.
	 */
	public String getChunkID(Chunk chunk)
	{
		if (chunk == null)
			return "";
		
		// Chunks in different worlds with the same coordinates get different keys because the
		// world name comes first.
		return chunk.getWorld().getName() + ":X" + chunk.getX()
				+ ",Z" + chunk.getZ();
	}
	
	/**
	 * Reset the age of a chunk.
	 * 
	 * @param chunk Chunk to reset.
	 */
	public void touchChunk(Chunk chunk)
	{
		String id = getChunkID(chunk);
		
		// An absent entry already means a count of zero.
		if (!ages.containsKey(id))
			return;
		
		// Just delete, ages defaults to zero.
		ages.remove(id);
	}
	
	/**
	 * Apply one unit of infestation to a chunk.
	 * 
	 * @param chunk Chunk to infest.
	 * @return Updated number of infestation units for this chunk.
	 */
	public int infestChunk(Chunk chunk)
	{
		String id = getChunkID(chunk);
		ChunkAgeInfo info;
		
		// An existing chunk keeps counting even when the map is full. Only new chunks are refused.
		if (ages.containsKey(id))
		{
			info = ages.get(id);
		}
		else
		{
			// If the map is too large, stop tracking new chunks.
			if (ages.size() >= MAX_AGES)
			{
				// Once MAX_AGES chunks are tracked, a new chunk always reports 1, so it never
				// passes THRESHOLD and never gets webs until older entries are removed.
				return 1;
			}
			
			info = new ChunkAgeInfo();
			ages.put(id, info);
		}
		
		info.spiders += 1;
		return info.spiders;
	}
	
	/**
	 * Get a random point on the same Y level with X and Z within a range of a
	 * given point.
	 * 
	 * @param point Point to find a pair to.
	 * @param distance Maximum distance.
	 * @return Random block near the given point.
	 */
	public Block getRandomRelative(Block point, int distance)
	{
		// Offset falls in -distance..distance; with distance 20, random*40+0.5 truncates to 0..40,
		// so dx is -20..20 and the two end values are half as likely as the rest.
		int dx = (int)(Math.random() * distance * 2.0 + 0.5) - distance;
		int dz = (int)(Math.random() * distance * 2.0 + 0.5) - distance;
		return point.getRelative(dx, 0, dz);
	}
	
	/**
	 * Get the block in a particular direction, but enforce a sanity check for
	 * vertical movement.
	 * 
	 * @param point Point to start from.
	 * @param direction Direction to find a relative block.
	 * @return Relative point, or null if invalid.
	 */
	public Block getRelative(Block point, BlockFace direction)
	{
		if (point == null)
			return null;
		
		int py = point.getY();
		
		point = point.getRelative(direction);
		
		// If we're moving vertically, make sure we moved exactly one block.
		if (direction == BlockFace.UP || direction == BlockFace.DOWN)
		{
			if (point != null)
			{
				// The vertical step is rejected unless it moved exactly one block in Y. A null
				// result then ends the scans in findFirstBlock and findLastBlock.
				if (Math.abs(point.getY() - py) != 1)
					point = null;
			}
		}

		return point;
	}
	
	/**
	 * Trace a straight path and return the last place along it that meets
	 * the material criteria.
	 * 
	 * @param point Starting point.
	 * @param direction Direction to advance.
	 * @param match Material to match.
	 * @param limit Maximum distance to travel.
	 * @param exclusive True to exclude the given material, false for include.
	 * 
	 * @return Last Block that is included, or null.
	 */
	public Block findLastBlock(Block point, BlockFace direction, Material match,
			int limit, boolean exclusive)
	{
		Block last = null;
		
		while (point != null && limit > 0)
		{
			// With exclusive true, any block of a type other than match qualifies. Scanning does
			// not stop at a gap, so the result is the last qualifying block within limit, not the
			// end of a contiguous run.
			if (exclusive != (point.getType() == match))
				last = point;
			
			point = getRelative(point, direction);
			--limit;
		}
		
		return last;
	}
	
	/**
	 * Trace a straight path and return the last place along it that meets
	 * the material criteria.
	 * 
	 * @param point Starting point.
	 * @param direction Direction to advance.
	 * @param matches List of block types to match.
	 * @param limit Maximum distance to travel.
	 * @param exclusive True to exclude the given material, false for include.
	 * 
	 * @return Last Block that is included, or null.
	 */
	public Block findLastBlock(Block point, BlockFace direction,
			Set<Material> matches, int limit, boolean exclusive)
	{
		Block last = null;
		
		while (point != null && limit > 0)
		{
			// Same rule as the single-material form, tested against set membership.
			if (exclusive != matches.contains(point.getType()))
				last = point;
			
			point = getRelative(point, direction);
			--limit;
		}
		
		return last;
	}
	
	/**
	 * Trace a straight path and return the first place along it that meets
	 * the material criteria.
	 * 
	 * @param point Starting point.
	 * @param direction Direction to advance.
	 * @param match Material to match.
	 * @param limit Maximum distance to travel.
	 * @param exclusive True to exclude the given material, false for include.
	 * 
	 * @return Block matching the given criteria, or null.
	 */
	public Block findFirstBlock(Block point, BlockFace direction, Material match,
			int limit, boolean exclusive)
	{
		while (point != null && limit > 0)
		{
			if (exclusive != (match == point.getType()))
				return point;
			
			point = getRelative(point, direction);
			--limit;
		}
		
		return null;
	}
	
	/**
	 * Trace a straight path and return the first place along it that meets
	 * the material criteria.
	 * 
	 * @param point Starting point.
	 * @param direction Direction to advance.
	 * @param matches List of block types to match.
	 * @param limit Maximum distance to travel.
	 * @param exclusive True to exclude the given material, false for include.
	 * 
	 * @return Block matching the given criteria, or null.
	 */
	public Block findFirstBlock(Block point, BlockFace direction,
			Set<Material> matches, int limit, boolean exclusive)
	{
		while (point != null && limit > 0)
		{
			if (exclusive != matches.contains(point.getType()))
				return point;
			
			point = getRelative(point, direction);
			--limit;
		}
		
		return null;
	}
	
	/**
	 * Find a place to hang a web nearby.
	 * 
	 * @param nearby Nearby anchor point.
	 * @return Designated web placement location.
	 */
	public Block findWebSite(Block nearby)
	{
		if (nearby == null)
			return null;
		
		// Find an empty point just over a man-made structure.
		Block point = findLastBlock(nearby, BlockFace.UP, Material.AIR,
				128, true);
		if (point == null)
			return null;
		// 0..39 steps. A range of 0 makes the downward scan return null, so this call finds no
		// site.
		int range = (int)(Math.random() * 40);
		// Lowest man-made block reached within range steps down from that top block.
		point = findLastBlock(point, BlockFace.DOWN, manmade, range, false);
		if (point == null)
			return null;
		
		// Start at a random neighbour and cycle through the rest.
		BlockFace directions[] = { BlockFace.NORTH, BlockFace.WEST,
				BlockFace.SOUTH, BlockFace.EAST, BlockFace.DOWN };
		// A random start index spreads placements across the sides. The modulo wraps the index so
		// all five directions are still tried.
		int i = (int)(Math.random() * directions.length);
		
		for (int j = 0; j < directions.length; ++j)
		{
			BlockFace direction = directions[(i + j) % directions.length];
			Block site = point.getRelative(direction);
			
			// Use the first empty neighbour.
			if (site.getType() == Material.AIR)
				return site;
		}
		
		return null;
	}
	
	/**
	 * Used only to reset counts for chunks that players walk into.
	 */
	public class CobwebPlayerListener extends PlayerListener
	{
		public Location origin;
		public Location destination;
		
		@Override
		public void onPlayerMove(PlayerMoveEvent event)
		{
			Block now = event.getTo().getBlock();
			if (now == null)
				return;
			
			Block old = event.getFrom().getBlock();
			// Chunks are compared by reference. Entering a different chunk clears that chunk's
			// spider count.
			if (old == null || old.getChunk() != now.getChunk())
				touchChunk(now.getChunk());
		}
	}
	
	public class CobwebEntityListener extends EntityListener
	{
		public Location origin;
		public Location destination;
		
		@Override
		public void onCreatureSpawn(CreatureSpawnEvent event)
		{
			// Only spiders count toward infestation.
			Entity spawned = event.getEntity();
			
			if (!(spawned instanceof Spider))
				return;
			
			// Take the block beneath the spider.
			Block where = spawned.getLocation().getBlock();
			if (where == null)
				return;
			where = where.getRelative(BlockFace.DOWN);
			if (where == null)
				return;
			
			// Increment the appropriate chunk counter.
			Chunk chunk = where.getChunk();
			int gathered = infestChunk(chunk);
			
			// With THRESHOLD 5, the sixth spider counted in the chunk is the first to trigger
			// webbing.
			if (gathered > THRESHOLD)
			{
				for (int i = 0; i < AMOUNT; ++i)
				{
					// Choose some webbing points!
					Block scatter = getRandomRelative(where, RANGE);
					
					Block block = findWebSite(scatter);
					if (block != null)
					{
						block.setType(Material.WEB);
						// Placing a web resets the chunk's count, so the next spider there starts
						// again from 1. The loop still runs its full AMOUNT attempts.
						touchChunk(chunk);
					}
				}
			}
		}
	}
}
