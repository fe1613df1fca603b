package cc.halley.bukkit;

import java.util.logging.Logger;

import org.bukkit.configuration.Configuration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * <b>Title:</b> CommonPlugin
 * 
 * <b>Description:</b> Plugin base class. Derived classes only need to implement
 * customizations to the provided methods; onEnable() is common and calls each
 * of them in turn.
 * 
 */
public abstract class CommonPlugin extends JavaPlugin {
	/**
	 * Static and only assigned in onEnable(), so info(), warning() and onDisable() throw a
	 * NullPointerException if called before onEnable() has run.
	 */
	public static Logger log = null;
	public PluginDescriptionFile descriptor = null;

	/**
	 * Query the plugin's name.
	 * 
	 * @return
	 */
	public String _getName() {
		return this.getDescription().getName();
	}

	/**
	 * Use instead of 'log.info(PluginDescriptionFile.getName() + ...)' 
	 * 
	 * @param message
	 */
	public void info(String message) {
		log.info("[" + this.getDescription().getName() + "] " + message);
	}

	/**
	 * Use instead of 'log.warn(PluginDescriptionFile.getName() + ...)'
	 * 
	 * @param message
	 */
	public void warning(String message) {
		log.warning("[" + this.getDescription().getName() + "] " + message);
	}

	/**
	 * Extend and override this as needed - just be sure to call
	 * "super.onEnable()".
	 */
	@Override
	public void onEnable() {
		// Log is used often, initialize early.
		log = Logger.getLogger("Minecraft");

		// Save our descriptor for reuse.
		descriptor = getDescription();

		// Make sure we have an enabled flag.
		Configuration config = getConfig();
		// The "enabled" key doubles as a marker for a written config: a missing key means defaults
		// are copied, filled in and saved once; later starts skip this block.
		if (config.isSet("enabled") != true) {
			warning("Writing config.yml with default values.");
			// Set before setConfigDefaults() so defaults added there are written out by
			// saveConfig().
			config.options().copyDefaults(true);
			setConfigDefaults(config);
			config.set("enabled", true);
			saveConfig();
		}

		// Enable our plugin step by step.
		PluginManager pm = getServer().getPluginManager();
		// Order matters to subclasses: listeners are in place before commands and tasks, and saved
		// state is loaded last, after everything that might use it.
		registerEvents(pm);
		registerCommands(pm);
		scheduleTasks(pm);
		loadState();

		info("Version " + descriptor.getVersion() + " is enabled!");
	}

	/**
	 * Override and implement to add default configuration data.
	 * 
	 * @param config
	 */
	public void setConfigDefaults(Configuration config) {
	}

	/**
	 * Override and implement to register your event listeners.
	 * 
	 * @param pm
	 */
	public void registerEvents(PluginManager pm) {
	}

	/**
	 * Override and implement to register your chat commands.
	 * 
	 * @param pm
	 */
	public void registerCommands(PluginManager pm) {
	}

	/**
	 * Override and implement to schedule any repeating tasks.
	 * 
	 * @param pm
	 */
	public void scheduleTasks(PluginManager pm) {
	}

	/**
	 * Override and implement to load data from disk.
	 */
	public void loadState() {
	}

	/**
	 * Override and implement to save data to disk.
	 */
	public void saveState() {
	}

	/**
	 * Extend and override this as needed - just be sure to call
	 * "super.onDisable()".
	 */
	@Override
	public void onDisable() {
		// Customized cleanup.
		saveState();

		// Logs the bare plugin name rather than using info(), so the message has no bracketed
		// prefix.
		PluginDescriptionFile pdfFile = this.getDescription();
		log.info(pdfFile.getName() + " disabled.");
	}

	/**
	 * Check whether any players are online.
	 * 
	 * @return boolean
	 */
	public boolean isAnyoneOnline() {
		// Treats a null array the same as an empty one; either means nobody is online.
		Player[] witnesses = getServer().getOnlinePlayers();
		if ((witnesses != null) && witnesses.length > 0) {
			return true;
		}
		return false;
	}

}
