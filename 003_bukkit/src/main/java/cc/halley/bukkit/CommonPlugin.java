package cc.halley.bukkit;

import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.config.Configuration;

/**
 * Common plugin functionality. Plugins may choose to extend this class
 * to provide a framework with minimal work for simple plugins.
 * 
 * <p>This class writes a default <tt>config.yml</tt> file on first
 * execution.
 *
 */
public abstract class CommonPlugin extends JavaPlugin {

    /** The primary global logging mechanism */
    static public Logger log = null;

    /** The primary global configuration mechanism */
    static public Configuration config = null;

    /**
     * Static, like log and config, so the static info and warning helpers can tag messages; the
     * last plugin enabled wins if several subclasses load.
     */
    protected static PluginDescriptionFile descriptor = null;

    /**
     * getName reads this plugin's own description, not the shared static descriptor.
     */
    public String getName () {
        return getDescription().getName();
    }

    public static void info (String message) {
        log.info("[" + descriptor.getName() + "] " + message);
    }

    public static void warning (String message) {
        log.warning("[" + descriptor.getName() + "] " + message);
    }

    public void onEnable() {
        log = Logger.getLogger("Minecraft");
        descriptor = getDescription();

        config = getConfiguration();
        // A fresh configuration has no "enabled" key, so the sentinel default marks first run; an
        // explicit "enabled: false" still counts as defined and skips the defaults.
        if ("never-defined".equals(config.getString("enabled", "never-defined"))) {
            // if this is an empty configuration...
            warning("Writing config.yml with default values.");
            // Written before setConfigDefaults so a subclass may override basedir or enabled.
            config.setProperty("basedir", "plugins/" + descriptor.getName());
            config.setProperty("enabled", true);
            setConfigDefaults(config);
            config.save();
        }

        // Events, commands and tasks are registered before loadState, so a task or command may
        // fire against state not yet loaded only if it runs before this method returns.
        PluginManager pm = getServer().getPluginManager();
        registerEvents(pm);
        registerCommands(pm);
        scheduleTasks(pm);

        loadState();

        info("Version " + descriptor.getVersion() + " is enabled!");
    }

    public void setConfigDefaults (Configuration config) {
        // NVI -- no config settings in the base class
    }

    public void registerEvents (PluginManager pm) {
        // NVI -- no events to register in the base class
    }

    public void registerCommands (PluginManager pm) {
        // NVI -- no commands to register in the base class
    }

    public void scheduleTasks (PluginManager pm) {
        // NVI -- no timers to run in the base class.
    }

    public void loadState () {
        // NVI -- nothing to load in the base class.
    }

    public void saveState () {
        // NVI -- nothing to save in the base class.
    }

    public void onDisable() {
        saveState();

        PluginDescriptionFile pdfFile = this.getDescription();
        log.info(pdfFile.getName() + " disabled.");
    }

    /**
     * Is anyone logged in at the moment?
     */
    public boolean isAnyoneOnline () {
      // A null array is treated the same as nobody online.
      Player witnesses[] = getServer().getOnlinePlayers();
      return witnesses != null && witnesses.length > 0;
    }

}
