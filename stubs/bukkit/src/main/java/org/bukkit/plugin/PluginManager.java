/*
 * Stand-in for Bukkit's PluginManager (not Bukkit's own code): the old registerEvent (by
 * Event.Type, calling the matching XListener method) and the new registerEvents (each
 * @EventHandler method whose one parameter accepts the event). Events go out in registration
 * order, to enabled plugins only.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockListener;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityListener;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerListener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.weather.LightningStrikeEvent;
import org.bukkit.event.weather.WeatherListener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A concrete class, whereas Bukkit's PluginManager is an interface; every event walks one list of
 * all registrations.
 */
public class PluginManager {
	private static class Registration {
		Event.Type type;
		Method method;
		Listener listener;
		JavaPlugin plugin;
	}

	private final List<Registration> registrations = new ArrayList<Registration>();

	/**
	 * The priority is ignored, so only registration order counts; Bukkit orders listeners by
	 * priority.
	 */
	public void registerEvent(Event.Type type, Listener listener, Event.Priority priority, JavaPlugin plugin) {
		Registration registration = new Registration();
		registration.type = type;
		registration.listener = listener;
		registration.plugin = plugin;
		registrations.add(registration);
	}

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		// Only public methods are scanned; Bukkit also finds non-public declared handlers.
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes().length == 1) {
				method.setAccessible(true);
				Registration registration = new Registration();
				registration.method = method;
				registration.listener = listener;
				registration.plugin = plugin;
				registrations.add(registration);
			}
		}
	}

	public void callEvent(Event event) {
		for (Registration registration : new ArrayList<Registration>(registrations)) {
			if (!registration.plugin.isEnabled()) {
				continue;
			}
			if (registration.method != null) {
				if (registration.method.getParameterTypes()[0].isInstance(event)) {
					invoke(registration.method, registration.listener, event);
				}
			} else if (registration.type == event.getType()) {
				callOld(registration.listener, event);
			}
		}
	}

	/**
	 * A listener's exception reaches the caller and skips later listeners; Bukkit logs it and
	 * continues.
	 */
	private static void invoke(Method method, Listener listener, Event event) {
		try {
			method.invoke(listener, event);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw new RuntimeException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static void callOld(Listener listener, Event event) {
		switch (event.getType()) {
		case PLAYER_JOIN:
			((PlayerListener) listener).onPlayerJoin((PlayerJoinEvent) event);
			break;
		case PLAYER_QUIT:
			((PlayerListener) listener).onPlayerQuit((PlayerQuitEvent) event);
			break;
		case PLAYER_RESPAWN:
			((PlayerListener) listener).onPlayerRespawn((PlayerRespawnEvent) event);
			break;
		case PLAYER_MOVE:
			((PlayerListener) listener).onPlayerMove((PlayerMoveEvent) event);
			break;
		case PLAYER_TELEPORT:
			((PlayerListener) listener).onPlayerTeleport((PlayerTeleportEvent) event);
			break;
		case PLAYER_ITEM_HELD:
			((PlayerListener) listener).onItemHeldChange((PlayerItemHeldEvent) event);
			break;
		case CREATURE_SPAWN:
			((EntityListener) listener).onCreatureSpawn((CreatureSpawnEvent) event);
			break;
		case REDSTONE_CHANGE:
			((BlockListener) listener).onBlockRedstoneChange((BlockRedstoneEvent) event);
			break;
		case LIGHTNING_STRIKE:
			((WeatherListener) listener).onLightningStrike((LightningStrikeEvent) event);
			break;
		}
	}
}
