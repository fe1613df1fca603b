/*
 * Stand-in for Bukkit's PlayerInventory (not Bukkit's own code): 9 slots, the held slot and 4
 * armour slots (boots, leggings, chestplate, helmet); empty slots hold AIR stacks.
 */
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory {
	/**
	 * Nine slots only; Bukkit's player inventory has 36.
	 */
	private final ItemStack[] slots = new ItemStack[9];
	private final ItemStack[] armor = new ItemStack[4];
	private int held = 0;

	public PlayerInventory() {
		for (int i = 0; i < slots.length; i++) {
			slots[i] = new ItemStack(Material.AIR);
		}
		for (int i = 0; i < armor.length; i++) {
			armor[i] = new ItemStack(Material.AIR);
		}
	}

	public ItemStack getItem(int slot) {
		return slots[slot];
	}

	public void setItem(int slot, ItemStack item) {
		slots[slot] = item;
	}

	public int getHeldItemSlot() {
		return held;
	}

	public void setHeldItemSlot(int slot) {
		held = slot;
	}

	public ItemStack getItemInHand() {
		return slots[held];
	}

	public ItemStack[] getArmorContents() {
		return armor.clone();
	}

	/** Puts a piece of armour in the slot that its name (BOOTS, LEGGINGS, CHESTPLATE, HELMET) names. */
	public void wear(ItemStack item) {
		String[] kinds = { "BOOTS", "LEGGINGS", "CHESTPLATE", "HELMET" };
		for (int i = 0; i < kinds.length; i++) {
			if (item.getType().name().endsWith(kinds[i])) {
				armor[i] = item;
				return;
			}
		}
		throw new IllegalArgumentException(item.getType() + " is not armour");
	}
}
