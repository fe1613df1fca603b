/*
 * Gives a player who holds a glowing item a light that follows them, by writing block-light level
 * 15 two blocks above their feet. One inner listener handles item-change, join, quit, move,
 * teleport and respawn events. Each handler checks the held item, then calls createLightSource or
 * deleteLightSource. Deleting light re-applies the block at that spot so the server recomputes its
 * lighting. No light is created while the player stands in liquid.
 */
package cc.halley.bukkit.handytorch;

import java.util.logging.Logger;

import net.minecraft.server.EnumSkyBlock;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerListener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * HandyTorch plugin for Bukkit
 * Adds floating light sources to your character using CraftBukkit's lighting.
 *
 */
public class HandyTorch extends JavaPlugin {
	/**
	 * A single listener instance is registered for all six event types; as an inner class it calls
	 * the plugin's light methods directly.
	 */
	private final TorchPlayerListener listener = new TorchPlayerListener();

	private static final Logger log = Logger.getLogger("Minecraft");
	private static String title;

	public void onEnable() {
		PluginManager pm = getServer().getPluginManager();
		pm.registerEvent(Event.Type.PLAYER_ITEM_HELD, listener, Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.PLAYER_JOIN, listener, Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.PLAYER_QUIT, listener, Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.PLAYER_MOVE, listener, Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.PLAYER_TELEPORT, listener, Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.PLAYER_RESPAWN, listener, Event.Priority.Normal, this);

		// Title is stored statically so onDisable and the one-time warning in createLightSource
		// can prefix their messages with it.
		title = this.getDescription().getName();
		log.info(title + " version " + this.getDescription().getVersion() +
				" has been enabled.");
	}

	public void onDisable() {
		log.info(title + " has been disabled.");
	}

	/**
	 * Re-apply a block's type and data to force lighting and chunk update.
	 */
	public void triggerUpdate (Location location) {
		Block source = location.getBlock();
		Material blockMaterial = source.getType();
		// Data is read before setType and written back after, so the block ends with its original
		// type and data value.
		byte blockData = source.getData();
		source.setType(blockMaterial);
		source.setData(blockData);
	}

	/**
	 * Static, so across all plugin instances only the first exception from the lighting call is
	 * logged; later failures are silently ignored.
	 */
	static boolean warned=false;

	/**
	 * Creates a block-light 2 blocks above a location.
	 */
	public void createLightSource(Location location) {

		World world = location.getWorld();

		int x = location.getBlockX();
		int y = location.getBlockY()+2;
		int z = location.getBlockZ();

		try {
			int lightLevel = 15;
			CraftWorld cw = ((CraftWorld)world);
			// Any exception here, including a failed cast when the world is not a CraftWorld, is
			// caught below, and triggerUpdate still runs.
			cw.getHandle().a(EnumSkyBlock.BLOCK, x, y, z, lightLevel);
		}
		catch (Exception e) {
			if (!warned)
				log.warning("[" + title + "] " +
						"Exception in CraftBukkit routine: " +
						e.getMessage());

			warned = true;

		}

		// The update goes one block below the lit cell: feet at y=64 puts light at 66 and
		// re-applies the block at 65.
		triggerUpdate(new Location(world,x,y-1,z));
	}

	/**
	 * Creates a block-light 2 blocks above a player's location.
	 */
	public void createLightSource(Player player) {
		// Taking the block's location snaps the player's position to whole block coordinates
		// before the light is placed.
		Location location = player.getLocation().getBlock().getLocation();

		if (location != null)
			createLightSource(location);
	}

	/**
	 * Deletes light formed by a 'createLightSource'.
	 */
	public void deleteLightSource(Location location) {
		World world = location.getWorld();

		int x = location.getBlockX();
		int y = location.getBlockY()+2;
		int z = location.getBlockZ();

		// Re-applies the same cell that received light, so feet at y=64 refreshes y=66.
		triggerUpdate(new Location(world,x,y,z));
	}

	/**
	 * Deletes light formed by a 'createLightSource'.
	 */
	public void deleteLightSource(Player player) {
		Location location = player.getLocation().getBlock().getLocation();

		if (location != null)
			deleteLightSource(location);
	}

	/**
	 * Handle relevant player events.
	 */
	public class TorchPlayerListener extends PlayerListener {

		public Location destination;
		public Location origin;

		/**
		 * Check if a given item is supposed to produce light.
		 */
		public boolean isLightSource(Material stuff) {

			// Covers placed blocks and items alike, including both flowing and still lava and the
			// lava bucket.
			if (stuff == Material.TORCH ||
					stuff == Material.FIRE ||
					stuff == Material.LAVA ||
					stuff == Material.STATIONARY_LAVA ||
					stuff == Material.LAVA_BUCKET ||
					stuff == Material.JACK_O_LANTERN ||
					stuff == Material.GLOWSTONE)
			{
				return true;
			}

			return false;
		}

		/**
		 * Check if a given item is supposed to produce light.
		 */
		public boolean isLightSource(ItemStack stack) {
			return isLightSource (stack.getType());
		}

		/**
		 * Check if a player is holding a light source.
		 */
		public boolean holdingLightSource(Player player) {
			return isLightSource(player.getInventory().getItemInHand());
		}

		public void extinguish(Player player) {
			if (holdingLightSource(player)) {
				deleteLightSource (player);
			}
		}

		public void ignite(Player player) {
			// Standing in a liquid block suppresses the light even when holding a torch.
			if (holdingLightSource(player) &&
					!player.getLocation().getBlock().isLiquid()) {
				createLightSource (player);
			}
		}

		public void onPlayerJoin(PlayerJoinEvent event) {
			ignite (event.getPlayer());
		}

		public void onPlayerQuit (PlayerQuitEvent event) {
			extinguish (event.getPlayer());
		}

		/**
		 * Only removes light at the player's current position; nothing here re-ignites after
		 * respawning.
		 */
		public void onPlayerRespawn (PlayerRespawnEvent event) {
			extinguish (event.getPlayer());
		}

		/**
		 * Handle player item change events for light sources.
		 */
		public void onItemHeldChange (PlayerItemHeldEvent event) {
			Player player = event.getPlayer();
			// The previous slot is read from the inventory, so light is removed for the item just
			// put away, not the one now held.
			ItemStack old = player.getInventory().getItem(event.getPreviousSlot());
			ItemStack now = player.getInventory().getItem(event.getNewSlot());

			if (isLightSource(old)) {
				deleteLightSource (player);
			}

			if (isLightSource(now) &&
					!player.getLocation().getBlock().isLiquid()) {
				createLightSource (player);
			}
		}

		/**
		 * Handle player move events for light sources.
		 */
		public void onPlayerMove (PlayerMoveEvent event) {
			movePlayer(event.getPlayer(),event.getFrom(),event.getTo());
		}

		public void onPlayerTeleport (PlayerTeleportEvent event) {
			movePlayer(event.getPlayer(),event.getFrom(),event.getTo());
		}

		public void movePlayer(Player player, Location origin, Location destiny) {
			if (holdingLightSource(player)) {

				// Entering liquid removes the old light without creating one. Otherwise light
				// moves only when the block cell or world name changes; going from x 10.2 to 10.8
				// does nothing.
				if (destiny.getBlock().isLiquid()) {
					deleteLightSource (origin);
				} else if (
						origin.getBlockX() != destiny.getBlockX() ||
						origin.getBlockY() != destiny.getBlockY() ||
						origin.getBlockZ() != destiny.getBlockZ() ||
						!origin.getWorld().getName().equals(destiny.getWorld().getName())) {
					deleteLightSource (origin);
					createLightSource (destiny);
				}
			}
		}
	}
}
