/*
 * Stand-in for Bukkit's old org.bukkit.util.config.Configuration (not Bukkit's own code): the
 * plugin's config.yml, with the old setProperty and save().
 */
package org.bukkit.util.config;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

public class Configuration extends FileConfiguration {
	private final File file;

	public Configuration(File file) {
		this.file = file;
	}

	/** Reads the file; a missing or unreadable file gives an empty configuration. */
	public void load() {
		if (file.exists()) {
			try {
				load(file);
			} catch (Exception e) {
				Logger.getLogger("Minecraft").warning("Cannot read " + file + ": " + e.getMessage());
			}
		}
	}

	public void setProperty(String path, Object value) {
		set(path, value);
	}

	public boolean save() {
		try {
			save(file);
			return true;
		} catch (IOException e) {
			Logger.getLogger("Minecraft").warning("Cannot write " + file + ": " + e.getMessage());
			return false;
		}
	}
}
