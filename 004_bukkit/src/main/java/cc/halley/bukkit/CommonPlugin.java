package cc.halley.bukkit;

import java.util.logging.Logger;

import org.bukkit.configuration.Configuration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Base for plugins: onEnable runs first-run config setup, then the register, schedule and load
 * hooks in that order, and onDisable calls saveState.
 */
abstract public class CommonPlugin extends JavaPlugin {

	/**
	 * Static, so it is shared by every subclass and stays null until some plugin's onEnable has
	 * run; info and warning before that throw.
	 */
	public static Logger log = null;
	public PluginDescriptionFile descriptor = null;

	public String getName () {
		return getDescription().getName();
	}

	public void info (String message) {
		log.info("[" + getDescription().getName() + "] " + message);
	}

	public void warning (String message) {
		log.warning("[" + getDescription().getName() + "] " + message);
	}

	@Override
	public void onEnable() {
		log = Logger.getLogger("Minecraft");
		
		descriptor = this.getDescription();

		Configuration config = this.getConfig();
		// The sentinel default tells a missing "enabled" key apart from any stored value, so
		// defaults are written only on the first run.
		if ("never-defined".equals(config.getString("enabled", "never-defined"))) {
			warning("Writing config.yml with default values.");
			config.options().copyDefaults(true);
			setConfigDefaults(config);
			// Setting the key makes the sentinel check fail on later starts, so defaults are never
			// rewritten over user edits.
			config.set("enabled", true);
			this.saveConfig();
		}
		
		PluginManager pm = getServer().getPluginManager();

		registerEvents(pm);
		registerCommands(pm);
		scheduleTasks(pm);

		// Runs after registration, so any handler that fires before loadState finishes still sees
		// the unloaded field values.
		loadState();

		info("Version " + descriptor.getVersion() + " is enabled!");
	}

	/**
	 * override this to put default values in config if this is the first time
	 *  the plugin has run.
	 * @param config
	 */
	public void setConfigDefaults (Configuration config) {
	}

	/**
	 * override to register your event listeners.
	 * @param pm
	 */
	public void registerEvents (PluginManager pm) {
	}

	/**
	 * override to register your command listeners or specify executors.
	 * @param pm
	 */
	public void registerCommands (PluginManager pm) {
	}
	
	/**
	 * override to schedule your tasks.
	 * @param pm
	 */
	public void scheduleTasks (PluginManager pm) {
	}

	/**
	 * override this to load your state.
	 */
	public void loadState () {
	}

	/**
	 * override this to save your state.
	 */
	public void saveState () {
	}

	@Override
	public void onDisable() {
		saveState();
		PluginDescriptionFile pdfFile = this.getDescription();
		log.info(pdfFile.getName() + " disabled.");
	}

	/**
	 * True only when the server returns a non-empty player array; a null array counts as nobody
	 * online.
	 */
	public boolean isAnyoneOnline () {
		Player[] witnesses = this.getServer().getOnlinePlayers();
		if (witnesses != null && witnesses.length > 0) return true;
		return false;
	}
}
