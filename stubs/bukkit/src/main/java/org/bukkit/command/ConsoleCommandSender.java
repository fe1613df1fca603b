/*
 * Stand-in for Bukkit's console sender (not Bukkit's own code): prints what it is sent.
 */
package org.bukkit.command;

import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {
	private final Server server;

	public ConsoleCommandSender(Server server) {
		this.server = server;
	}

	public void sendMessage(String message) {
		server.print("[to console] " + message);
	}

	public String getName() {
		return "CONSOLE";
	}
}
