package cc.halley.bukkit.lightningrod;

import cc.halley.bukkit.CommonPlugin;
import cc.halley.bukkit.RedstoneManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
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
	protected Random random = new Random();
	/**
	 * Built during construction but only listens after setup() runs from registerEvents().
	 */
	protected RedstoneManager redstone = new RedstoneManager(this);
	protected Set<Material> attractors = new HashSet<Material>();

	/**
	 * Attractors are added after super.onEnable(), which already registers listeners and tasks;
	 * the set is only filled by the time the first scheduled check runs after 20 seconds.
	 */
	@Override
	public void onEnable() {
		// Initialize our common stuff first.
		super.onEnable();

		// Common metal blocks, components, and tools - not just iron blocks. :)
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
		// Armor.
		attractors.add(Material.IRON_HELMET);
		attractors.add(Material.IRON_CHESTPLATE);
		attractors.add(Material.IRON_LEGGINGS);
		attractors.add(Material.IRON_BOOTS);
		// Tools and weapons.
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

	@Override
	public void onDisable() {
		// Wires are reset to 0 before saveState() runs in super.onDisable().
		redstone.stop();
		super.onDisable();
	}

	/**
	 * Register the redstone and lightning strike listeners.
	 * 
	 * @param pm
	 */
	@Override
	public void registerEvents(PluginManager pm) {
		redstone.setup();

		// This is the default value; so if it is not enabled, note it in the
		// log at startup.
		if (getConfig().getBoolean("worlds.all", false) != true) {
			// The message is logged when worlds.all is false or missing, not when it is set.
			log.info("[LightningRod] worlds.all has been set.");
		}

		// Register an event handler to catch the lightning strike and
		// potentially relocate it based on player positions, config settings,
		// and metal stuff.
		pm.registerEvents(new Listener() {
			@EventHandler
			public void onLightningStrike(LightningStrikeEvent event) {
				// Strikes made by strikeWithLightning() fire this event too; the flag stops them
				// from being relocated again.
				if (recursion) {
					return;
				}
				checkForOpportunity(event);
			}
		}, this);
	}

	@Override
	public void scheduleTasks(PluginManager pm) {
		// Schedule a repeating check for spontaneous lightning strikes.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				if (isAnyoneOnline()) {
					checkForOpportunity(null);
				}
			}
		};
		// First check after 20 seconds (400 ticks), then every 4 seconds (80 ticks).
		int first = 20 * 20;
		int period = 4 * 20;
		this.getServer().getScheduler().scheduleSyncRepeatingTask(this, task, first, period);
	}

	/**
	 * Process the LightningStrikeEvent and relocate it. This happens every time
	 * something strikes or once per scheduled check.
	 * 
	 * @param event
	 */
	protected void checkForOpportunity(LightningStrikeEvent event) {
		// Do nothing when we have no observers.
		if (!isAnyoneOnline()) {
			return;
		}

		FileConfiguration config = getConfig();
		int attraction = config.getInt("weather.attraction", 75);

		// Modify the chance and then check it.
		if (event != null && attraction < 100 && random.nextInt(100) >= attraction) {
			return;
		}

		// Spontaneous strikes only happen with the part of the attraction
		// above 100.
		if (event == null && random.nextInt(100) >= (attraction - 100)) {
			return;
		}

		// Limit how many strikes can occur.
		int count = 0;
		// At most 3 strikes in all worlds together.
		int limit = 3;

		// Check every loaded world for outdoor players.
		List<World> worlds = getServer().getWorlds();
		for (World world : worlds) {
			if (config.getBoolean("worlds.all", false) == true || config.getBoolean("worlds." + world.getName(), false) == true) {
				if (isWorldStorming(world)) {
					// One attempt per player in this world.
					int spread = world.getPlayers().size();
					for (int i = 0; i < spread; i++) {
						// Pick where we're being attracted.
						Chunk chunk = pickChunk(world);
						if (null != chunk) {
							// Pick what we're being attracted to.
							// Skip chunks without rods...
							Location loc = pickLightningRod(chunk);
							if (loc != null) {
								// The natural strike is cancelled only once and only in its own
								// world; after that, event is null, so later matches just add
								// strikes.
								if (event != null && event.getWorld() == world) {
									// Cancel the natural strike.
									event.setCancelled(true);
									event = null;
								}
								// Strike with lightning!
								strikeWithLightning(world, loc);
								// Limit strikes.
								if (++count >= limit) {
									return;
								}
							}
						}
					}
				}
			}
		}
	}

	protected boolean recursion = false;

	/**
	 * Create new Lightning!
	 * 
	 * @param world
	 * @param loc
	 */
	private void strikeWithLightning(World world, Location loc) {
		if (recursion) {
			return;
		}
		// Set before striking because strikeLightning() raises a LightningStrikeEvent at once,
		// which the listener must ignore.
		recursion = true;

		// Check the plugin config to see if damage and
		// power resulting from this strike are allowed.
		Configuration config = getConfig();
		boolean option;

		// Damage is allowed by default...
		option = config.getBoolean("lightning.damage", true);
		if (option) {
			world.strikeLightning(loc);
		} else {
			world.strikeLightningEffect(loc);
		}

		// Without explosions (the default), show some smoke instead.
		option = config.getBoolean("lightning.explosion", false);
		if (!option) {
			for (int i = 0; i < 9; i++) {
				if (random.nextBoolean()) {
					// The smoke direction argument ranges over 0 to 8; each one is shown with a
					// 50% chance.
					world.playEffect(loc, Effect.SMOKE, i, 20);
				}
			}
		}

		// Power redstone next to this strike? yes, by default...
		option = config.getBoolean("lightning.power", true);
		if (option) {
			Block struck = world.getBlockAt(loc);
			// Powers wires around the struck block for 20 ticks, about one second.
			redstone.power(struck.getRelative(BlockFace.NORTH), 20);
			redstone.power(struck.getRelative(BlockFace.EAST), 20);
			redstone.power(struck.getRelative(BlockFace.SOUTH), 20);
			redstone.power(struck.getRelative(BlockFace.WEST), 20);
		}

		recursion = false;
	}

	/**
	 * Check a chunk for anything that attracts lightning! ha.
	 * 
	 * 1. Players and minecarts are the only "entities" that currently draw
	 * lightning in chunks. 2. Players draw attention to themselves with tools.
	 * 3. Blocks can attract lightning, but only when near the top of the
	 * column!
	 * 
	 * @param chunk
	 * @return A location of a rod or anything deemed non-natural.
	 */
	private Location pickLightningRod(Chunk chunk) {
		// Check all of our config options for the world.
		Configuration config = getConfig();
		boolean pickHand = config.getBoolean("attract.hand", false);
		boolean pickArmor = config.getBoolean("attract.armor", false);
		boolean pickBlocks = config.getBoolean("attract.blocks", false);
		boolean pickMinecarts = config.getBoolean("attract.minecarts", false);

		// The snapshot is only used for heights, so block data and biome are not captured.
		ChunkSnapshot snapshot = chunk.getChunkSnapshot(true, false, false);
		Entity[] entities = chunk.getEntities();
		if (null != entities) {
			for (Entity entity : entities) {
				Location loc = entity.getLocation();
				// Masking with 0xF turns world coordinates into chunk-local 0 to 15, e.g. x = -3
				// gives 13.
				int y = snapshot.getHighestBlockYAt(loc.getBlockX() & 0xF, loc.getBlockZ() & 0xF);
				// Only entities at or near the column's top are exposed enough to be struck.
				if (loc.getBlockY() >= y - 1) {
					if (entity instanceof Player) {
						Player player = (Player) entity;
						if (player.hasPermission("lightningrod.immune")) {
							log.info("[LightningRod] Player " + player.getDisplayName() + " is immune!");
						} else {
							// Pick players by their held item.
							if (pickHand) {
								ItemStack holding = player.getItemInHand();
								if (attractors.contains(holding.getType())) {
									// Held items return the player's current location, while
									// armour returns the location read earlier; both point at the
									// same player.
									return player.getLocation();
								}
							}
							// Pick players by their armor instead.
							if (pickArmor) {
								ItemStack[] armor = player.getInventory().getArmorContents();
								for (ItemStack garment : armor) {
									// Empty armour slots are expected to hold AIR stacks, which
									// are not attractors.
									if (attractors.contains(garment.getType())) {
										return loc;
									}
								}
							}
						}
					}
					if (entity instanceof Minecart  && pickMinecarts) {
						// Minecart is naturally a lightning rod.
						return loc;
					}
				}
			}
		}

		// Pick blocks next: pick randomly among the found rods.
		if (pickBlocks) {
			List<Location> list = findLightningRods(chunk);
			if (null != list && !list.isEmpty()) {
				return list.get(random.nextInt(list.size()));
			}
		}

		return null;
	}

	/**
	 * Report a list of strikable locations in this chunk.
	 * 
	 * @param chunk
	 * @return A list of metal blocks at or just below the highest block of
	 *         each column.
	 */
	private List<Location> findLightningRods(Chunk chunk) {
		List<Location> list = new ArrayList<Location>();
		ChunkSnapshot snapshot = chunk.getChunkSnapshot(true, false, false);
		for (int x = 0; x < 16; x++) {
			for (int z = 0; z < 16; z++) {
				// Start at the highest block position of this column.
				int y = snapshot.getHighestBlockYAt(x, z);
				int type = snapshot.getBlockTypeId(x, y, z);
				if (attractors.contains(Material.getMaterial(type))) {
					// The top block is tried first and the block below is checked only when it
					// misses, so each column adds one location at most.
					list.add(chunk.getBlock(x, y, z).getLocation());
				} else if (y > 0) {
					// Try one block lower only once...
					y--;
					type = snapshot.getBlockTypeId(x, y, z);
					if (attractors.contains(Material.getMaterial(type))) {
						list.add(chunk.getBlock(x, y, z).getLocation());
					}
				}
			}
		}
		return list;
	}

	/**
	 * Pick a chunk by the position of a random player in this world.
	 * 
	 * @param world
	 * @return
	 */
	private Chunk pickChunk(World world) {
		List<Player> players = world.getPlayers();
		if (players != null && !players.isEmpty()) {
			// Pick a random player in the world.
			Player player = players.get(random.nextInt(players.size()));

			// 30% chance to focus on where the player is looking...
			List<Block> blocks = player.getLastTwoTargetBlocks(null, 100);
			// The 30% roll happens after the null check, so the target blocks are fetched either
			// way.
			if (null != blocks && random.nextInt(100) < 30) {
				return world.getChunkAt(blocks.get(random.nextInt(blocks.size())).getLocation());
			}

			// Else... default to the player's current chunk.
			Location location = player.getLocation();
			return world.getChunkAt(location);
		}
		return null;
	}

	/**
	 * Check whether the world is storming.
	 * 
	 * @param world
	 * @return
	 */
	private boolean isWorldStorming(World world) {
		return world.hasStorm() ? true : false;
	}
}
