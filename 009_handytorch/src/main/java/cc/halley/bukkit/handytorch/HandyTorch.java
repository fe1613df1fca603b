/*
 * A Bukkit plugin that lights the area around a player who holds a torch, fire, lava, lava bucket
 * or glowstone. An inner listener reacts to join, quit, held-item changes and moves, and calls the
 * outer create/delete methods. Those methods work two blocks above the player's feet block. Create
 * writes block light level 15 through the CraftBukkit world handle, then rewrites the block below
 * with its own type and data. Delete only rewrites the block at that spot.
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
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class HandyTorch extends JavaPlugin
{
	/**
	 * One listener instance handles all four registered event types, so its origin and destination
	 * fields are shared by every player.
	 */
	private final GlowPlayerListener listener = new GlowPlayerListener();
	private static final Logger log = Logger.getLogger("Minecraft");

    public HandyTorch()
    {
    }
    
	/**
	 * onEnable()
	 *	Registers the player listener with the plugin manager for the events it handles
	 */
	public void onEnable()
	{
		//All of the plugin::event type registrations
		PluginManager pm = getServer().getPluginManager();
		pm.registerEvent(Event.Type.PLAYER_ITEM_HELD, listener, Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.PLAYER_JOIN, listener, Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.PLAYER_QUIT, listener, Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.PLAYER_MOVE, listener, Event.Priority.Normal, this);
		
		//Congrats, we're online
		log.info(getDescription().getName() + " version " + getDescription().getVersion() + " has been enabled.");
	}
 
	public void onDisable()
	{
		log.info(getDescription().getName() + " has been disabled.");
	}

	/**
	 * Sets the block at l again with its own type and then its own data, so the block counts as
	 * changed while staying what it was.
	 */
	public void triggerUpdate(Location l)
	{
		Block b = l.getBlock();
		Material m = b.getType();
		byte d = b.getData();
		b.setType(m);
		b.setData(d);
	}

	/**
	 * Static, so it is shared by all instances. It is set after every exception but checked before
	 * logging, so only the first failure is logged.
	 */
	static boolean warned = false;
	public void createLightSource(Location l)
	{
		World w = l.getWorld();
		int x = l.getBlockX();
		// Example: a player standing in block (10,64,5) gets light written at (10,66,5), and the
		// block at (10,65,5) is refreshed.
		int y = l.getBlockY() + 2;
		int z = l.getBlockZ();
		try {
			// 15 is Minecraft's highest light level.
			int lightLevel = 15;
			CraftWorld cw = (CraftWorld) w;
			cw.getHandle().a(EnumSkyBlock.BLOCK, x, y, z, lightLevel);
		} catch (Exception ex) {
			if (!warned) {
				log.warning("[" + getDescription().getName() + "] " + "Exception in CraftBukkit routine: " + ex.getMessage());
			}
			warned = true;
		}
		// Runs even when the lighting call failed, and refreshes the block one below the lit one.
		triggerUpdate(new Location(w, x, y-1, z));
	}

	public void createLightSource(Player p)
	{
		Location here = p.getLocation().getBlock().getLocation();
		if(here != null)
			createLightSource(here);
	}

	public void deleteLightSource(Location l)
	{
		World w = l.getWorld();
		int x = l.getBlockX();
		int y = l.getBlockY() + 2;
		int z = l.getBlockZ();
		// Refreshes the same y+2 block that create lit, but writes no light value itself.
		triggerUpdate(new Location(w, x, y, z));
	}

	public void deleteLightSource(Player p)
	{
		Location here = p.getLocation().getBlock().getLocation();
		if(here != null)
			deleteLightSource(here);
	}


	public class GlowPlayerListener extends PlayerListener
	{
		public Location destination;
		public Location origin;
		
		public GlowPlayerListener()
		{
		}

		public boolean isLightSource(Material stuff)
		{
			// LAVA_BUCKET is an item rather than a block, and it matters here because the check is
			// also run on held stacks.
			if( stuff == Material.TORCH
			 || stuff == Material.FIRE
			 || stuff == Material.LAVA 
			 || stuff == Material.STATIONARY_LAVA 
			 || stuff == Material.LAVA_BUCKET
			 || stuff == Material.GLOWSTONE
			)
				return true;
			return false;
		}

		public boolean isLightSource(ItemStack stack)
		{
			return isLightSource(stack.getType());
		}

		public boolean holdingLightSource(Player p)
		{
			return isLightSource(p.getInventory().getItemInHand());
		}

		public void extinguish(Player p)
		{
			if(holdingLightSource(p))
				deleteLightSource(p);
		}

		public void ignite(Player p)
		{
			// No light is made when the player's feet block is liquid.
			if(holdingLightSource(p) && !p.getLocation().getBlock().isLiquid())
				createLightSource(p);
		}

		//Join the game with torch in hand
		public void onPlayerJoin(PlayerJoinEvent e)
		{
			ignite(e.getPlayer());
		}

		public void onPlayerQuit(PlayerQuitEvent e)
		{
			extinguish(e.getPlayer());
		}

		public void onItemHeldChange(PlayerItemHeldEvent e)
		{
			Player player = e.getPlayer();
			ItemStack old = player.getInventory().getItem(e.getPreviousSlot());
			ItemStack now = player.getInventory().getItem(e.getNewSlot());
			// Deleting before creating means a switch from one light source to another ends with
			// the light present.
			if(isLightSource(old))
				deleteLightSource(player);
			if(isLightSource(now) && !player.getLocation().getBlock().isLiquid())
				createLightSource(player);
		}

		public void onPlayerMove(PlayerMoveEvent e)
		{
			origin = e.getFrom();
			destination = e.getTo();
			if(holdingLightSource(e.getPlayer()))
			{
				//If in a liquid, extinguish it
				if(destination.getBlock().isLiquid()) {
					// Entering liquid only removes the light at the origin, and no new one is
					// created.
					deleteLightSource(origin);
				}
				//Else we are maybe moving so we should update the location
				else if(origin.getBlockX() != destination.getBlockX()
					 || origin.getBlockY() != destination.getBlockY()
					 || origin.getBlockZ() != destination.getBlockZ()
				)
				{
					deleteLightSource(origin);
					createLightSource(destination);
				}
			}
		}
	}

}
