/*
 * Registers as a Bukkit command executor; the constructor keeps nothing, and onCommand always
 * returns false, whatever arguments it gets.
 */
package cc.halley.bukkit.democracy;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class DemocracyNominateCommand implements CommandExecutor {

	public DemocracyNominateCommand(Democracy democracy) {
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String commandLabel, String[] args) {
		return false;
	}

}
