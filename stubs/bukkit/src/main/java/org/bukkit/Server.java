/*
 * Stand-in for Bukkit's Server (not Bukkit's own code): one in-memory server with a world named
 * "world", its players, plugin manager and scheduler. It loads plugins and runs command lines.
 */
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	private final List<World> worlds = new ArrayList<World>();
	private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final ConsoleCommandSender console = new ConsoleCommandSender(this);
	private PrintStream out = null;

	public Server() {
		worlds.add(new CraftWorld(this, "world"));
	}

	/** Where the console host prints what happens; null (the default) prints nothing. */
	public void setOutput(PrintStream out) {
		this.out = out;
	}

	public void print(String line) {
		if (out != null) {
			out.println(ChatColor.stripColor(line));
		}
	}

	public List<World> getWorlds() {
		return worlds;
	}

	public Player[] getOnlinePlayers() {
		List<Player> online = new ArrayList<Player>();
		for (World world : worlds) {
			online.addAll(world.getPlayers());
		}
		return online.toArray(new Player[online.size()]);
	}

	/**
	 * Only a whole name matches, ignoring case; Bukkit's getPlayer also matches a name prefix.
	 */
	public Player getPlayer(String name) {
		for (Player player : getOnlinePlayers()) {
			if (player.getName().equalsIgnoreCase(name)) {
				return player;
			}
		}
		return null;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public ConsoleCommandSender getConsoleSender() {
		return console;
	}

	/**
	 * Reads plugin.yml through the loader, creates the main class, hands it this server, its
	 * description and the data folder plugins/NAME, and enables it.
	 */
	public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
		URL url = loader.getResource("plugin.yml");
		if (url == null) {
			throw new IllegalArgumentException("no plugin.yml");
		}
		InputStream in = url.openStream();
		Map<String, Object> yaml;
		try {
			yaml = new Yaml().load(in);
		} finally {
			in.close();
		}
		PluginDescriptionFile description = new PluginDescriptionFile(yaml);
		JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
		plugin.initialize(this, description, new File("plugins", description.getName()));
		plugins.add(plugin);
		plugin.setEnabled(true);
		return plugin;
	}

	public void disablePlugins() {
		for (JavaPlugin plugin : plugins) {
			if (plugin.isEnabled()) {
				plugin.setEnabled(false);
				scheduler.cancelTasks(plugin);
			}
		}
	}

	/**
	 * Runs a command line as the sender: finds the command by name among the enabled plugins and
	 * sends its usage when the executor returns false.
	 */
	public boolean dispatchCommand(CommandSender sender, String line) {
		String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
		String label = words[0];
		String[] args = new String[words.length - 1];
		System.arraycopy(words, 1, args, 0, args.length);
		for (JavaPlugin plugin : plugins) {
			PluginCommand command = plugin.isEnabled() ? plugin.getCommand(label) : null;
			if (command != null) {
				if (!command.execute(sender, label, args) && command.getUsage() != null) {
					for (String usage : command.getUsage().split("\n")) {
						sender.sendMessage(usage.replace("<command>", label));
					}
				}
				return true;
			}
		}
		sender.sendMessage("Unknown command: " + label);
		return false;
	}

	/** Adds an entity to the world of its location. */
	public void addEntity(Entity entity) {
		entity.getWorld().getEntities().add(entity);
	}
}
