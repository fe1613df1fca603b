/*
 * Stand-in for Bukkit's ConfigurationOptions (not Bukkit's own code).
 */
package org.bukkit.configuration;

public class ConfigurationOptions {
	private boolean copyDefaults = false;

	public boolean copyDefaults() {
		return copyDefaults;
	}

	public ConfigurationOptions copyDefaults(boolean value) {
		copyDefaults = value;
		return this;
	}
}
