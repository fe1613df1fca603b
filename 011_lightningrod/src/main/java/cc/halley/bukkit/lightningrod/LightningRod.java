package cc.halley.bukkit.lightningrod;

import cc.halley.bukkit.CommonPlugin;
import cc.halley.bukkit.RedstoneManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.weather.LightningStrikeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;

public class LightningRod extends CommonPlugin {
	/* State, strategies, and objects */
	protected Random random = new Random();
	protected RedstoneManager redstone = new RedstoneManager(this);
	protected Set<Material> attractors = new HashSet<Material>();
	protected boolean recursion = false;
	protected Map<String,Long> warnings = new HashMap<String,Long>();
	
	/* ********************************************** */
	/* INITIALIZATION METHODS                         */
	/* ********************************************** */	
	/** 
	 * Enabling prepares the set of materials that attract lightning.
	 */
	@Override
	public void onEnable() {
		super.onEnable();
		
		/* Prepare lightning rods */
		attractors.add(Material.PISTON_EXTENSION);
		attractors.add(Material.RAILS);
		attractors.add(Material.DETECTOR_RAIL);
		attractors.add(Material.IRON_FENCE);
		attractors.add(Material.IRON_BLOCK);
		attractors.add(Material.GOLD_BLOCK);
		attractors.add(Material.IRON_DOOR);
		attractors.add(Material.IRON_INGOT);
		attractors.add(Material.GOLD_INGOT);
		attractors.add(Material.BUCKET);		
		attractors.add(Material.WATER_BUCKET);		
		attractors.add(Material.LAVA_BUCKET);		
		attractors.add(Material.MILK_BUCKET);
		attractors.add(Material.FLINT_AND_STEEL);
		attractors.add(Material.SHEARS);
		attractors.add(Material.COMPASS);
		attractors.add(Material.WATCH);
		attractors.add(Material.MINECART);
		attractors.add(Material.POWERED_MINECART);
		attractors.add(Material.STORAGE_MINECART);
		attractors.add(Material.IRON_HELMET);
		attractors.add(Material.IRON_CHESTPLATE);
		attractors.add(Material.IRON_LEGGINGS);
		attractors.add(Material.IRON_BOOTS);
		attractors.add(Material.IRON_SWORD);
		attractors.add(Material.IRON_SPADE);
		attractors.add(Material.IRON_HOE);
		attractors.add(Material.IRON_PICKAXE);
		attractors.add(Material.IRON_AXE);
		attractors.add(Material.GOLD_HELMET);
		attractors.add(Material.GOLD_CHESTPLATE);
		attractors.add(Material.GOLD_LEGGINGS);
		attractors.add(Material.GOLD_BOOTS);
		attractors.add(Material.GOLD_SWORD);
		attractors.add(Material.GOLD_SPADE);
		attractors.add(Material.GOLD_HOE);
		attractors.add(Material.GOLD_PICKAXE);
		attractors.add(Material.GOLD_AXE);
		attractors.add(Material.CHAINMAIL_HELMET);
		attractors.add(Material.CHAINMAIL_CHESTPLATE);
		attractors.add(Material.CHAINMAIL_LEGGINGS);
		attractors.add(Material.CHAINMAIL_BOOTS);
	}
	
	/**
	 * Disabling stops the redstone manager before the common shutdown.
	 */
	@Override
	public void onDisable() {
		// Stopping the redstone manager first releases any charge it is still holding before the
		// common shutdown runs.
		redstone.stop();
		super.onDisable();
	}
	
	/**
	 * Configure, log, and register event handlers.
	 */
	@Override
	public void registerEvents(PluginManager pm) {
		redstone.setup();
		
		/* Warn about all world lightning rods being disabled */
		boolean worldsAll = getConfig().getBoolean("worlds.all", true);
		if (!worldsAll) {
			warning("worlds.all=false disables all lightning attraction." );
		}
		
		/* Register event handler for lightning strike */
		pm.registerEvents(new Listener() {
			@EventHandler 
			public void onLightningStrike(LightningStrikeEvent event) {
				/* Ignore lightning we created ourselves */
				if (recursion) return;
				
				/* A vanilla strike may be redirected to a lightning rod */
				checkForOpportunity(event);
			}
		}, this);
	}
	
	/**
	 * Register a periodic task to check for conditions in which vanilla would not 
	 * generate lightning but we would. 
	 */
	@Override
	public void scheduleTasks(PluginManager pm) {
		/* Register task to check every so often, if someone is online. */
		Runnable task = new Runnable() {
			@Override
			public void run() {
				if (isAnyoneOnline()) {
					checkForOpportunity(null);
				}				
			}
		};		
		
		// Server ticks are 20 per second, so 400 ticks is 20 seconds and 80 ticks is 4 seconds.
		int first = 20 * 20; 	/* run 20 seconds after server start  */
		int period = 20 * 4;  	/* then every 4 seconds */
		// A synchronous task runs on the main thread, so this check does not race the event
		// listener over the recursion flag or the warnings map.
		getServer().getScheduler().scheduleSyncRepeatingTask(this, task, first, period);
	}
	
	/* ********************************************** */
	/* OPPORTUNITY EXPLOITATION                       */
	/* ********************************************** */
	
	/**
	 * This method runs periodically to check for conditions that would 
	 * lead us to lightning, but vanilla minecraft wouldn't generate lightning.
	 * @param event The vanilla lightning event that is associated with this
	 *              condition.  If this parameter is null, then this method 
	 *              will randomly and artificially create a lightning storm.
	 */
	protected void checkForOpportunity(LightningStrikeEvent event) {
		if (!this.isAnyoneOnline()) return;
		
		/* Check if lightning is actually wanted */
		FileConfiguration config = getConfig();
		int attraction = config.getInt("weather.attraction", 75);
		// A vanilla strike goes ahead untouched with probability (100-attraction)%; at 100 or more
		// every vanilla strike is considered for redirection.
		if (event != null && attraction < 100 && random.nextInt(100) >= attraction) return;
		/* Artificial lightning only happens for attraction above 100 */
		if (event == null && random.nextInt(100) >= attraction-100) return;
		
		/* Bolt count */
		int counter = 0;
		int max = 3;
		
		/* Only look for candidate chunks on worlds that are storming */
		List<World> worlds = getServer().getWorlds();
		for (World world : worlds) {
			// worlds.all=false turns off every world regardless of any per-world key; otherwise a
			// world is on unless worlds.<name> is false.
			boolean thisWorld = config.getBoolean("worlds.all", true) &&
					        	config.getBoolean("worlds."+world.getName(), true);
			if (thisWorld && isWorldStorming(world)) {
				
				/* Iterate a few times on worlds with more players, since we just pick a
				 * chunk near a random player.  A few players spread around the world might
				 * trigger lightning early and often, and everybody else in that world
				 * would be left out in the cold (so to speak). */
				int iter = world.getPlayers().size();
				
				/* Randomly iterate to try to find a lightning rod */
				for (int i = 0; i < iter; i++) {
					
					/* 1. Pick a chunk to check. */
					Chunk chunk = pickChunk(world);
					if (chunk == null) continue;
					
					/* 2. Now we know we like the chunk, find a candidate lightning rod in the chunk */
					Location loc = pickLightningRod(chunk);
					if (loc == null) continue;
					
					/* 3. Validated that we want to strike, so deal with consequences of vanilla intercept. */
					if (event != null && event.getWorld() == world) {
						event.setCancelled(true);
						event = null;
					}
					
					/* 4. Strike! */
					strikeWithLightning(world, loc);
					
					/* 5. Stop once enough bolts have struck, in all worlds together. */
					if (++counter >= max) return;
				}
			}
		}
	}	
	
	/**
	 * Strike the given location with lightning, add smoke and power nearby redstone.
	 * @param world World in which to strike
	 * @param loc Location to strike
	 */
	private void strikeWithLightning(World world, Location loc) {
		if (recursion) return;
		// The flag makes the strike event raised by strikeLightning below return early in the
		// listener, so our own bolts are never redirected in turn. It is reset only at the end, so
		// an exception in between would leave all later strikes ignored.
		recursion = true;
		
		/* Create the lightning. */
		Configuration config = getConfig();
		boolean damage = config.getBoolean("lightning.damage", true);
		if (damage) {
			world.strikeLightning(loc);
		} else {
			world.strikeLightningEffect(loc);
		}
		
		/* Particle effects. */
		boolean explosion = config.getBoolean("lightning.explosion", false);
		if (!explosion) {
			// With explosion off, each of the nine smoke directions is shown with a 50% chance.
			for (int i=0; i < 9; i++) {
				if (random.nextBoolean()) {
					world.playEffect(loc, Effect.SMOKE, i, 20);
				}
			}
		}
		
		/* Power the blocks around the one we hit for a mechanism trigger. */
		int ticks = 20; 	/* approximately 1 second of charge time */
		boolean power = config.getBoolean("lightning.power", true);
		if (power) {
			Block block = world.getBlockAt(loc);							
			// Only the four horizontal neighbours of the struck block are powered, for 20 ticks
			// each.
			this.redstone.power(block.getRelative(BlockFace.NORTH), ticks);
			this.redstone.power(block.getRelative(BlockFace.EAST), ticks);
			this.redstone.power(block.getRelative(BlockFace.SOUTH), ticks);
			this.redstone.power(block.getRelative(BlockFace.WEST), ticks);
		}
		
		recursion = false;
	}
	
	private Location pickLightningRod(Chunk chunk) {
		Configuration config = getConfig();
		
		/* Strategies */
		boolean pickHand = config.getBoolean("attract.hand", false);
		boolean pickArmor = config.getBoolean("attract.armor", false);
		boolean pickBlocks = config.getBoolean("attract.blocks", false);
		boolean pickMinecarts = config.getBoolean("attract.minecarts", false);
		
		/* Look for things metallic */
		ChunkSnapshot snap = chunk.getChunkSnapshot(true, false, false);
		Entity[] entities = chunk.getEntities();
		if (entities != null) {
			/* Per entity: hand item first, then armor, then minecarts */
			for (Entity entity : entities) {
				/* Only those entities in the highest block in the column */
				Location loc = entity.getLocation();
				// Masking to the low four bits gives the column within the 16x16 chunk and stays
				// correct for negative coordinates, e.g. x=-1 gives 15.
				int cx = loc.getBlockX() & 0xF;
				int cz = loc.getBlockZ() & 0xF;
				int maxy = snap.getHighestBlockYAt(cx, cz);
				// An entity counts only when it stands at or one block below the column's highest
				// block, i.e. roughly exposed to the sky.
				if (loc.getBlockY() >= maxy-1) {
					if (entity instanceof Player) {
						Player player = (Player) entity;
						if (player.hasPermission("lightningrod.immune")) {
							String name = player.getName();
							long last = 0;
							if (warnings.containsKey(name)) last = warnings.get(name);
							long now = new Date().getTime(); 
							// Immune players are logged at most once every five minutes (300000
							// ms) per name; the map keeps one entry per name seen.
							if (last < now - (1000*60*5)) {
								warnings.put(name, now);
								info("Player "+name+" is immune!");
							}
						} else {
							/* 	Items on a player that are in the attractor list draw lightning:
							 * 		- An item in the hand
							 *  	- A piece of worn armor
							 *  (If you want to change this, add these as block types above */
							if (pickHand) { 
								ItemStack stack = player.getItemInHand();
								if (attractors.contains(stack.getType())) {
									// A hand item returns the player's current location, while
									// armor and minecarts return the location read at the top of
									// the loop.
									return player.getLocation();	
								}
							}
							/* Iron, gold and chainmail armor attract. */
							if (pickArmor) {	
								ItemStack[] armor = player.getInventory().getArmorContents();
								for (ItemStack item : armor) {
									// Empty armor slots are expected to come back as stacks of
									// type AIR, which is not an attractor.
									if (attractors.contains(item.getType())) {
										return loc;
									}
								}
							}
						}
					}
					// Checked for every entity, players included, though only a minecart can
					// match.
					if (entity instanceof Minecart && pickMinecarts) {
						return loc;
					}
				}
			}
		}
		
		/* See if any of the highest blocks to Y are in our list */
		if (pickBlocks) {
			List<Location> list = findLightningRods(chunk);
			if (list != null && !list.isEmpty()) {
				// One rod is chosen at random among all found in the chunk, so a chunk full of
				// rods gets no more strikes than one with a single rod.
				return list.get(random.nextInt(list.size()));
			}
		}
		return null;
	}
	
	private List<Location> findLightningRods(Chunk chunk) {
		List<Location> list = new ArrayList<Location>();
		ChunkSnapshot snap = chunk.getChunkSnapshot(true, false, false);
		for (int x = 0; x < 16; x++) {
			for (int z = 0; z < 16; z++) {
				int y = snap.getHighestBlockYAt(x, z);
				int type = snap.getBlockTypeId(x, y, z);
				if (attractors.contains(Material.getMaterial(type))) {
					list.add(chunk.getBlock(x,y,z).getLocation());
				} else if (y > 0) {
					/* Also check the block just below the highest one. */
					y--;
					type = snap.getBlockTypeId(x, y, z);
					if (attractors.contains(Material.getMaterial(type))) {
						list.add(chunk.getBlock(x,y,z).getLocation());
					}					
				}
			}
		}
		return list;
	}
	
	/**
	 * Pick a chunk for our lightning spill.
	 * @param world World in which to find a chunk
	 * @return Chunk in the world to spill lightning
	 */
	private Chunk pickChunk(World world) {
		List<Player> players = world.getPlayers();
		if (players == null || players.isEmpty()) return null;
		Player player = players.get(random.nextInt(players.size()));
		
		/* 30% of the time, pick the chunk of a block the player is looking at. */
		List<Block> blocks = player.getLastTwoTargetBlocks(null,100);
		if (blocks != null){
			// When target blocks are available, 30% of picks use one of them at random; otherwise,
			// or if the list is null, the player's own chunk is used.
			if (random.nextInt(100) < 30) {					
				return world.getChunkAt(blocks.get(random.nextInt(blocks.size())).getLocation());
			}
		}
		
		/* Otherwise the player's own chunk */
		Location location = player.getLocation();
		return world.getChunkAt(location);
	}
		
	/**
	 * Is it storming?
	 * @param world World on which we are checking storm status
	 * @return true if it is storming
	 */
	private boolean isWorldStorming(World world) {
		return world.hasStorm();
	}
	
}
