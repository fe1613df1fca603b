/*
 * Stand-in for Bukkit's ChatColor (not Bukkit's own code): colour codes in chat text.
 */
package org.bukkit;

public enum ChatColor {
	/**
	 * Only four of Bukkit's colours.
	 */
	GREEN('a'), RED('c'), GOLD('6'), GRAY('7');

	private final char code;

	private ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00A7" + code;
	}

	public static String stripColor(String text) {
		return text == null ? null : text.replaceAll("\u00A7.", "");
	}
}
