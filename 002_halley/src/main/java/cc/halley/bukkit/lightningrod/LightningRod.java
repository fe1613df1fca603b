/*
 * Moves or creates lightning strikes in stormy worlds onto exposed targets near players. A natural
 * strike event, and a repeating task with no event, both call checkForOpportunity, which rolls a
 * chance from weather.attraction. It then picks a chunk near a random player of each eligible
 * world and looks for a target there: first a surface player holding or wearing an attractor item,
 * or a surface minecart, and then attractor blocks at the top of the chunk. strikeWithLightning
 * sets the recursion flag so the listener ignores its own strikes. It can then power wire beside
 * the struck block through the RedstoneManager.
 */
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
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.weather.LightningStrikeEvent;
import org.bukkit.event.weather.WeatherListener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.util.config.Configuration;

public class LightningRod extends CommonPlugin {
	protected Random random = new Random();
	protected RedstoneManager redstone = new RedstoneManager(this);
	/**
	 * The set is filled in onEnable after super.onEnable has returned, so it is still empty while
	 * the hooks run.
	 */
	protected Set<Material> attractors = new HashSet<Material>(); 

	public LightningRod() {
	}

	@Override
	public void setConfigDefaults(Configuration config) {
//>backends.file.file             data file (path under "basedir")
		config.setProperty("backends.file.file", "attractors.data");

//>worlds.all                     "all" and worlds.[world.getName()] are OR'd if that world is stormy
		config.setProperty("worlds.all", true);

//>attract.hand                   is the attraction-candidate holding an attractive item in hand?
		config.setProperty("attract.hand", true);
//>attract.armor                  is the attraction-candidate wearing attractive items?
		config.setProperty("attract.armor", true);
//>attract.blocks                 attractive blocks near the surface of the chunk
		config.setProperty("attract.blocks", true);
//>attract.minecarts              works best if you don't have lots of minecarts everywhere all the time
		config.setProperty("attract.minecarts", true);

//>lightning.damage               real lightning if true, "effect only" otherwise
		config.setProperty("lightning.damage", true);
		// When true, the four horizontal neighbours of the struck block are powered for 20 ticks.
		config.setProperty("lightning.power", true);

//>weather.attraction             percent - numbers greater than 100% also create strikes on their own
		config.setProperty("weather.attraction", 75);
	}

	@Override
	public void onEnable() {
		// The base class loads the configuration, registers the listeners and schedules the task
		// here, before the attractor set below is filled.
		super.onEnable();

		// Fill the attractors set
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

	@Override
	public void onDisable() {
		redstone.stop();
		super.onDisable();
	}

	@Override
	public void registerEvents(PluginManager pm) {
		redstone.setup();

		// When worlds.all is false, only worlds whose own worlds.<name> key is true are considered
		// in checkForOpportunity.
		if (!config.getBoolean("worlds.all", false)) {
			log.warning("[LightningRod] worlds.all can't be set!");
		}

		pm.registerEvent(Event.Type.LIGHTNING_STRIKE, new WeatherListener() {
			@Override
			public void onLightningStrike(LightningStrikeEvent event) {
				// Our own strikes fire this event too; they are not relocated again.
				if (recursion) {
					return;
				}
				checkForOpportunity(event);
			}
		}, Event.Priority.Normal, this);
	}

	@Override
	public void scheduleTasks(PluginManager pm) {
		Runnable task = new Runnable() {
			public void run() {
				checkForOpportunity(null);
			}
		};

		// At 20 ticks per second, the task first runs after 400 ticks, about 20 seconds, and then
		// every 80 ticks, about 4 seconds.
		int first = 20 * 20;
		int period = 4 * 20;
		getServer().getScheduler().scheduleSyncRepeatingTask(this, task, first, period);
	}

	protected void checkForOpportunity(LightningStrikeEvent event) {
		if (!isAnyoneOnline()) {
			return;
		}

		Configuration config = getConfiguration();

		int attraction = config.getInt("weather.attraction", 75);
		// For a natural strike with attraction 75, nextInt(100) gives 0 to 99 and the strike is
		// relocated only on a value below 75, a 75 percent chance. At 100 or more it is always
		// considered.
		if (event != null && attraction < 100) {
			if (random.nextInt(100) >= attraction) {
				return;
			}
		}

		if (event == null) {
			// For a spontaneous strike the threshold is attraction minus 100. At 75 it is -25, so
			// this never passes; at 130 it is 30, a 30 percent chance per run.
			if (random.nextInt(100) >= (attraction - 100)) {
				return;
			}
		}
	
		int count = 0;
		// At most one strike is made per call, in the first world in list order that yields a
		// target.
		int limit = 1;

		List<World> worlds = getServer().getWorlds();
		for (World world : worlds) {
			if (!config.getBoolean("worlds.all", false)) {
				if (!config.getBoolean("worlds." + world.getName(), false)) {
					continue;
				}
			}

			if (!isWorldStorming(world)) {
				continue;
			}

			Chunk chunk = pickChunk(world);
			if (chunk == null) {
				continue;
			}

			Location loc = pickLightningRod(chunk);
			if (loc == null) {
				continue;
			}

			// The original strike is cancelled only when the target is in its own world; a target
			// found in another world gets a strike while the original still happens.
			if (event != null && event.getWorld() == world) {
				event.setCancelled(true);
			}

			strikeWithLightning(world, loc);

			count++;
			if (count >= limit) {
				break;
			}
		}
	}

	protected boolean recursion = false;

	private void strikeWithLightning(World world, Location loc) {
		Configuration config = getConfiguration();

		// The flag is true only while the strike calls run, so the strike events they raise reach
		// the listener with recursion set.
		recursion = true;
		if (config.getBoolean("lightning.damage", true)) {
			world.strikeLightning(loc);
		} else {
			world.strikeLightningEffect(loc);
		}
		recursion = false;

		// lightning.explosion has no default written, so the false fallback normally applies. Each
		// smoke direction value from 0 to 8 then plays with a 50 percent chance, visible within 20
		// blocks.
		if (!config.getBoolean("lightning.explosion", false)) {
			// Play the smoke effect randomly in the different directions
			for (int i = 0; i < 9; i++) {
				if (random.nextBoolean()) {
					world.playEffect(loc, Effect.SMOKE, i, 20);
				}
			}
		}

		if (config.getBoolean("lightning.power", true)) {
			Block struck = world.getBlockAt(loc);
			log.info("[LightningRod] Struck "+struck.toString());

			// RedstoneManager ignores neighbours that are not wire or that branch, so at most
			// these four blocks are powered.
			redstone.power(struck.getRelative(BlockFace.NORTH), 20);
			redstone.power(struck.getRelative(BlockFace.EAST), 20);
			redstone.power(struck.getRelative(BlockFace.SOUTH), 20);
			redstone.power(struck.getRelative(BlockFace.WEST), 20);
		}
	}

	private Location pickLightningRod(Chunk chunk) {
		Configuration config = getConfiguration();

		boolean pickHand = config.getBoolean("attract.hand", false);
		boolean pickArmor = config.getBoolean("attract.armor", false);
		boolean pickBlocks = config.getBoolean("attract.blocks", false);
		boolean pickMinecarts = config.getBoolean("attract.minecarts", false);

		// Only the height map is needed, so biome and temperature data are not requested.
		ChunkSnapshot snapshot = chunk.getChunkSnapshot(true, false, false);
		// Check players and minecarts in this chunk...
		Entity[] entities = chunk.getEntities();
		if (entities != null) {
			for (Entity entity : entities) {
				Location loc = entity.getLocation();
				// Masking with 0x0F turns world coordinates into chunk-local 0 to 15; for example,
				// block x -3 becomes 13.
				int y = snapshot.getHighestBlockYAt(loc.getBlockX() & 0x000F, loc.getBlockZ() & 0x000F);
				// An entity counts as exposed when it stands no more than one block below the
				// highest block of its column.
				if (loc.getBlockY() >= y-1) {
					if (entity instanceof Player) {
						Player player = (Player)entity;

						// Immune players are skipped only for the item checks.
						if (!player.hasPermission("lightningrod.immune")) {
							if (pickHand) {
								ItemStack holding = player.getItemInHand();
								if (attractors.contains(holding.getType())) {
									return player.getLocation();
								}
							}

							if (pickArmor) {
								ItemStack[] armor = player.getInventory().getArmorContents();
								for (ItemStack garment: armor) {
									// Unlike the hand case this returns the entity location
									// captured earlier, which is the same player's position.
									if (attractors.contains(garment.getType())) {
										return loc;
									}
								}
							}
						}
					}

					// Minecarts at the surface attract lightning too
					if (entity instanceof Minecart && pickMinecarts) {
						return loc;
					}
				}
			}
		}

		// No luck with the players - look for a target candidate among the blocks in this chunk
		if (pickBlocks) {
			// Block targets are used only when no entity in the chunk qualified; among them one is
			// chosen uniformly at random.
			List<Location> list = findLightningRods(chunk);
			if (list != null && !list.isEmpty()) {
				// Pick a random element
				return list.get(random.nextInt(list.size()));
			}
		}

		return null;
	}

	private List<Location> findLightningRods(Chunk chunk) {
		List<Location> list = new ArrayList<Location>();
		ChunkSnapshot snapshot = chunk.getChunkSnapshot(true, false, false);

		// Each of the 256 columns contributes at most one location: its top block, or failing that
		// the block directly beneath it.
		for (int x = 0; x < 16; x++) {
			for (int z = 0; z < 16; z++) {
				int y = snapshot.getHighestBlockYAt(x, z);
				int type = snapshot.getBlockTypeId(x, y, z);
				// An id with no matching Material gives null, which the set never contains.
				if (attractors.contains(Material.getMaterial(type))) {
					list.add(chunk.getBlock(x, y, z).getLocation());
				} else if (y > 0) {
					// Also check the block just below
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
	 * Returns null for a world with no players, so that world is skipped.
	 */
	private Chunk pickChunk(World world) {
		List<Player> players = world.getPlayers();
		if (players == null || players.isEmpty()) {
			return null;
		}

		// Pick a random player; sometimes use the chunk they're looking at instead of their own
		Player player = players.get(random.nextInt(players.size()));
		// A null transparency set makes only air see-through, with a range of 100 blocks. In 30
		// percent of calls the strike chunk is the one holding a random entry of the list,
		// otherwise the player's own chunk.
		List<Block> blocks = player.getLastTwoTargetBlocks(null, 100);
		if (blocks != null && random.nextInt(100) < 30) {
			return world.getChunkAt(blocks.get(random.nextInt(blocks.size())).getLocation());
		}

		return world.getChunkAt(player.getLocation());
	}

	/**
	 * A world with storm but no thunder still counts as stormy here.
	 */
	private boolean isWorldStorming(World world) {
		// Only do this on raining worlds
		if (world.hasStorm()) {
			return true;
		}

		return false;
	}
}
