/*
 * Stand-in for the CraftBukkit server's console (not CraftBukkit's own code): loads each plugin
 * jar named on the command line into one server, reads console lines until end of input or
 * "stop", then disables the plugins. Tests drive the same lines through execute().
 */
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.Spider;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;

/**
 * CraftBukkit's Main starts a full server from command-line options; this one only loads the named
 * plugin jars into one server and replays scripted console lines against it.
 */
public class Main {
	private final Server server;
	private final World world;
	/** Players who quit, kept as they were for when they join again. */
	private final Map<String, Player> offline = new HashMap<String, Player>();

	public Main(Server server) {
		this.server = server;
		this.world = server.getWorlds().get(0);
	}

	public static void main(String[] args) throws Exception {
		Logger root = Logger.getLogger("");
		for (Handler handler : root.getHandlers()) {
			root.removeHandler(handler);
		}
		Handler handler = new ConsoleHandler() {
			{
				setOutputStream(System.out);
			}
		};
		handler.setFormatter(new Formatter() {
			@Override
			public String format(LogRecord record) {
				return "[" + record.getLevel() + "] " + record.getMessage() + "\n";
			}
		});
		root.addHandler(handler);

		Server server = new Server();
		server.setOutput(System.out);
		for (String jar : args) {
			URL url = new File(jar).toURI().toURL();
			server.loadPlugin(new URLClassLoader(new URL[] { url }, Main.class.getClassLoader()));
		}
		Main console = new Main(server);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			try {
				if (!console.execute(line)) {
					break;
				}
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
		server.disablePlugins();
	}

	private Location at(String[] words, int first) {
		return new Location(world, Double.parseDouble(words[first]), Double.parseDouble(words[first + 1]),
				Double.parseDouble(words[first + 2]));
	}

	private Player player(String name) {
		Player player = server.getPlayer(name);
		if (player == null) {
			throw new IllegalArgumentException("no player " + name);
		}
		return player;
	}

	/** Runs console lines in order; false at "stop", leaving the rest. */
	public boolean execute(String... lines) {
		for (String line : lines) {
			if (!execute(line)) {
				return false;
			}
		}
		return true;
	}

	private boolean execute(String line) {
		String[] words = line.trim().split("\\s+");
		String verb = words[0];
		if (verb.equals("stop")) {
			return false;
		} else if (verb.startsWith("/")) {
			server.dispatchCommand(server.getConsoleSender(), line);
		} else if (words.length > 1 && words[1].startsWith("/")) {
			server.dispatchCommand(player(verb), line.trim().substring(verb.length()));
		} else if (verb.equals("join")) {
			Player player = offline.remove(words[1]);
			if (player == null) {
				player = new Player(words[1], new Location(world, 0, 64, 0), Arrays.asList(words).subList(2, words.length));
			}
			server.addEntity(player);
			server.getPluginManager().callEvent(new PlayerJoinEvent(player));
		} else if (verb.equals("quit")) {
			Player player = player(words[1]);
			server.getPluginManager().callEvent(new PlayerQuitEvent(player));
			player.getWorld().getEntities().remove(player);
			offline.put(player.getName(), player);
		} else if (verb.equals("respawn")) {
			// The player always lands at 0 64 0; Bukkit's server uses the respawn location that
			// listeners may set on the event.
			Player player = player(words[1]);
			server.getPluginManager().callEvent(new PlayerRespawnEvent(player));
			player.setLocation(new Location(world, 0, 64, 0));
		} else if (verb.equals("hold")) {
			Player player = player(words[1]);
			int slot = words.length > 3 ? Integer.parseInt(words[3]) : player.getInventory().getHeldItemSlot();
			player.getInventory().setItem(slot, new ItemStack(Material.valueOf(words[2])));
		} else if (verb.equals("slot")) {
			Player player = player(words[1]);
			int slot = Integer.parseInt(words[2]);
			server.getPluginManager().callEvent(new PlayerItemHeldEvent(player, player.getInventory().getHeldItemSlot(), slot));
			player.getInventory().setHeldItemSlot(slot);
		} else if (verb.equals("wear")) {
			player(words[1]).getInventory().wear(new ItemStack(Material.valueOf(words[2])));
		} else if (verb.equals("move") || verb.equals("teleport")) {
			// The player always moves to the location given on the line; in Bukkit a listener may
			// cancel either event or change its destination.
			Player player = player(words[1]);
			Location to = at(words, 2);
			server.getPluginManager().callEvent(verb.equals("move") ? new PlayerMoveEvent(player, player.getLocation(), to)
					: new PlayerTeleportEvent(player, player.getLocation(), to));
			player.setLocation(to);
		} else if (verb.equals("block")) {
			Location loc = at(words, 1);
			int data = words.length > 5 ? Integer.parseInt(words[5]) : 0;
			world.setBlock(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), Material.valueOf(words[4]), data, false);
		} else if (verb.equals("storm")) {
			world.setStorm(words[1].equals("on"));
		} else if (verb.equals("strike")) {
			world.strikeLightning(at(words, 1));
		} else if (verb.equals("redstone")) {
			Block block = at(words, 1).getBlock();
			BlockRedstoneEvent event = new BlockRedstoneEvent(block, Integer.parseInt(words[4]));
			server.getPluginManager().callEvent(event);
			block.setData((byte) event.getNewCurrent());
		} else if (verb.equals("spawn")) {
			Location loc = at(words, 2);
			Entity entity = words[1].equals("spider") ? new Spider(loc) : new Minecart(loc);
			if (entity instanceof Spider) {
				server.getPluginManager().callEvent(new CreatureSpawnEvent(entity));
			}
			server.addEntity(entity);
		} else if (verb.equals("tick")) {
			server.getScheduler().advance(Long.parseLong(words[1]));
		} else if (verb.equals("look")) {
			Block block = at(words, 1).getBlock();
			server.print("look " + words[1] + " " + words[2] + " " + words[3] + ": " + block.getType() + " data "
					+ block.getData() + " light " + block.getLightLevel());
		} else {
			throw new IllegalArgumentException("unknown line: " + line);
		}
		return true;
	}
}
