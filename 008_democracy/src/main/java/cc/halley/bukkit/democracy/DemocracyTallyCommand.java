/*
 * Handles /tally. With no argument it sends the sender a status summary for each closed proposal
 * and then a hint about /enact and /veto, or a single line saying there are none. An argument of
 * "help" prints the usage lines, and any other first argument is looked up with findIssue so its
 * tally can be shown. Every path returns true, so Bukkit never falls back to printing the
 * command's usage.
 */
package cc.halley.bukkit.democracy;

import java.util.Iterator;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Handles /tally: lists the closed proposals and how to act on them, or shows the votes in one.
 */
public class DemocracyTallyCommand implements CommandExecutor {
	protected Democracy democracy;

	public DemocracyTallyCommand(Democracy democracy) {
		this.democracy = democracy;
	}

	public boolean onHelp(CommandSender sender) {
		sender.sendMessage(ChatColor.GRAY + "usage: /tally: show closed proposals");
		sender.sendMessage(ChatColor.GRAY + "usage: /tally <issue>: show the votes in a proposal");
		return true;
	}

	/**
	 * Lists the closed proposals with what may be done with them, or says there are none.
	 */
	public boolean listClosedIssues(CommandSender sender) {
		// When the key is missing this defaults to true; the flag only shapes each summary's
		// wording.
		boolean accountable = democracy.getConfig().getBoolean("voting.accountable-vetoes", true);
		int count = 0;
		Iterator<DemocracyIssue> it = democracy.getAllIssues();
		while (it.hasNext()) {
			DemocracyIssue issue = it.next();
			if (issue.isClosed()) {
				sender.sendMessage(ChatColor.GRAY + issue.summarizeStatus(sender.getName(), accountable));
				count++;
			}
		}
		// The hint is sent only after at least one proposal was listed, so an empty tally gets
		// just one line.
		if (count == 0) {
			sender.sendMessage(ChatColor.GRAY + "There are no closed proposals to tally.");
		} else {
			sender.sendMessage(ChatColor.GRAY + "To act on one: /enact <issue> [reason] or /veto <issue> [reason]");
		}
		return true;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (args.length == 0) {
			return listClosedIssues(sender);
		}
		// "help" in any case always shows usage and never the tally of a proposal named help.
		if (args[0].equalsIgnoreCase("help")) {
			return onHelp(sender);
		}
		// Only the first argument is used; any further words are ignored.
		DemocracyIssue issue = democracy.findIssue(args[0]);
		if (issue == null) {
			sender.sendMessage(ChatColor.RED + "Cannot find that proposal to tally.");
			return true;
		}
		sender.sendMessage(ChatColor.GOLD + issue.summarizeTally());
		return true;
	}
}
