/*
 * Stand-in for Bukkit's JavaPlugin (not Bukkit's own code): a plugin's server, description, data
 * folder, commands and config.yml. getConfig() and the old getConfiguration() give one object, so
 * both read and write the same config.yml.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.util.config.Configuration;

public abstract class JavaPlugin {
	private Server server;
	private PluginDescriptionFile description;
	private File dataFolder;
	private Configuration config = null;
	private boolean enabled = false;
	private final Map<String, PluginCommand> commands = new LinkedHashMap<String, PluginCommand>();

	/** Called by the server once, before the plugin is enabled. */
	public final void initialize(Server server, PluginDescriptionFile description, File dataFolder) {
		this.server = server;
		this.description = description;
		this.dataFolder = dataFolder;
		for (Map.Entry<String, Map<String, Object>> each : description.getCommands().entrySet()) {
			Object usage = each.getValue() == null ? null : each.getValue().get("usage");
			// Aliases in plugin.yml are not registered here, unlike Bukkit.
			commands.put(each.getKey().toLowerCase(), new PluginCommand(each.getKey(), usage == null ? null : usage.toString()));
		}
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			if (enabled) {
				onEnable();
			} else {
				onDisable();
			}
		}
	}

	public Server getServer() {
		return server;
	}

	public PluginDescriptionFile getDescription() {
		return description;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public PluginCommand getCommand(String name) {
		return commands.get(name.toLowerCase());
	}

	public FileConfiguration getConfig() {
		return getConfiguration();
	}

	public void saveConfig() {
		getConfiguration().save();
	}

	public Configuration getConfiguration() {
		if (config == null) {
			// Unlike Bukkit's getConfig, defaults from the jar's config.yml are never applied.
			config = new Configuration(new File(dataFolder, "config.yml"));
			config.load();
		}
		return config;
	}
}
