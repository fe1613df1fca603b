/*
 * Stand-in for Bukkit's Player (not Bukkit's own code): a name, the permissions given at join, a
 * location and an inventory; keeps and prints the messages it receives.
 */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player extends Entity implements CommandSender {
	private final String name;
	private final Set<String> permissions = new HashSet<String>();
	private final PlayerInventory inventory = new PlayerInventory();
	private final List<String> messages = new ArrayList<String>();

	public Player(String name, Location location, Collection<String> permissions) {
		super(location);
		this.name = name;
		this.permissions.addAll(permissions);
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return name;
	}

	/**
	 * Only join-line names count; Bukkit also applies permission defaults.
	 */
	public boolean hasPermission(String permission) {
		return permissions.contains(permission);
	}

	public void sendMessage(String message) {
		messages.add(message);
		getServer().print("[to " + name + "] " + message);
	}

	/** Every message received, colour codes included. */
	public List<String> getMessages() {
		return messages;
	}

	public PlayerInventory getInventory() {
		return inventory;
	}

	public ItemStack getItemInHand() {
		return inventory.getItemInHand();
	}

	/** The block the player stands in and the one below. */
	public List<Block> getLastTwoTargetBlocks(Set<Byte> transparent, int maxDistance) {
		// Arguments ignored; Bukkit traces the line of sight.
		List<Block> blocks = new ArrayList<Block>();
		Block here = getLocation().getBlock();
		blocks.add(here);
		blocks.add(here.getRelative(0, -1, 0));
		return blocks;
	}
}
