/*
 * Stand-in for Bukkit's PluginCommand (not Bukkit's own code): a command declared in plugin.yml,
 * run by its executor.
 */
package org.bukkit.command;

public class PluginCommand extends Command {
	private CommandExecutor executor = null;

	public PluginCommand(String name, String usage) {
		super(name, usage);
	}

	public void setExecutor(CommandExecutor executor) {
		this.executor = executor;
	}

	public boolean execute(CommandSender sender, String label, String[] args) {
		// With no executor this is false; Bukkit falls back to the owning plugin.
		return executor != null && executor.onCommand(sender, this, label, args);
	}
}
