/*
 * Provides a base Bukkit plugin whose startup and shutdown fix the order in which subclasses get
 * control. On enable it sets the shared static logger and configuration, writes default settings
 * when none exist, and then calls the hooks in order: events, commands, tasks, then state loading.
 * On disable it calls the state-saving hook before logging. Every hook is empty here, so a
 * subclass overrides only the steps it needs.
 */
package cc.halley.bukkit;

import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.config.Configuration;

public abstract class CommonPlugin extends JavaPlugin {
	/**
	 * These statics are null until onEnable runs, and every plugin class in this package reads
	 * them from there.
	 */
	public static Logger log = null;
	public static Configuration config = null;

	public CommonPlugin() {
	}

	@Override
	public void onEnable() {
		// Set up a convenient Logger for our use.
		log = Logger.getLogger("Minecraft");
		PluginDescriptionFile pdfFile = getDescription();

		// Load configuration
		config = this.getConfiguration();
		// The key is only absent on first run, when getString returns the sentinel fallback; after
		// config.save() stores enabled=true, later starts skip this block.
		if ("never-defined".equals(config.getString("enabled", "never-defined"))) {
			log.warning("["+pdfFile.getName()+"] "+"Writing config.yml with default values.");
			config.setProperty("basedir", "plugins/" + pdfFile.getName());
			config.setProperty("backend", "file");
			config.setProperty("backends.file.file", "plugin.data");
			config.setProperty("enabled", true);
			// The subclass hook runs after the base values are set, so it can overwrite them, for
			// example with a different backends.file.file.
			setConfigDefaults(config);
			config.save();
		}

		PluginManager pm = getServer().getPluginManager();

		// Listeners and tasks are registered before loadState(), so loaded state is only in place
		// once those hooks have run.
		registerEvents(pm);
		registerCommands(pm);
		scheduleTasks(pm);
		loadState();

		log.info(pdfFile.getName() + " version " + pdfFile.getVersion() + " is enabled!");
	}

	public void setConfigDefaults(Configuration config) {
	}

	public void registerEvents(PluginManager pm) {
	}

	public void registerCommands(PluginManager pm) {
	}

	public void scheduleTasks(PluginManager pm) {
	}

	public void loadState() {
	}

	public void saveState() {
	}


	public void onDisable() {
		saveState();

		PluginDescriptionFile pdfFile = getDescription();
		log.info(pdfFile.getName() + " disabled.");
	}

	/**
	 * A null or empty array counts as nobody online.
	 */
	public boolean isAnyoneOnline() {
		Player[] witnesses = getServer().getOnlinePlayers();
		if (witnesses != null && witnesses.length > 0) {
			return true;
		}

		return false;
	}
}
