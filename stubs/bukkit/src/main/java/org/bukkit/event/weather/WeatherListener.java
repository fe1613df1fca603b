/*
 * Stand-in for Bukkit's old-API WeatherListener (not Bukkit's own code).
 */
package org.bukkit.event.weather;

import org.bukkit.event.Listener;

public class WeatherListener implements Listener {
	public void onLightningStrike(LightningStrikeEvent event) {
	}
}
