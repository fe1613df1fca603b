/*
 * Stand-in for Bukkit's CommandSender (not Bukkit's own code).
 */
package org.bukkit.command;

public interface CommandSender {
	void sendMessage(String message);

	String getName();
}
