package cc.halley.bukkit.democracy;

import java.util.Iterator;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /vote, /aye and /nay: lists the proposals a player may vote on, shows how to vote on
 * one, or casts the player's vote. The label tells the three apart.
 */
public class DemocracyVoteCommand implements CommandExecutor {
	protected Democracy democracy;

	public DemocracyVoteCommand(Democracy democracy) {
		this.democracy = democracy;
	}

	public boolean onHelp(CommandSender sender) {
		sender.sendMessage(ChatColor.GRAY + "usage: /vote: show proposals open for your vote");
		sender.sendMessage(ChatColor.GRAY + "usage: /vote <issue>: show how to vote on a proposal");
		sender.sendMessage(ChatColor.GRAY + "usage: /vote <issue> <choice>: cast your vote");
		sender.sendMessage(ChatColor.GRAY + "usage: /aye <issue> or /nay <issue>: vote aye or nay");
		return true;
	}

	/**
	 * Lists the proposals that the player may vote on now, or says there are none.
	 */
	public boolean listVotableIssues(Player player) {
		boolean accountable = democracy.getConfig().getBoolean("voting.accountable-vetoes", true);
		int count = 0;
		Iterator<DemocracyIssue> it = democracy.getAllIssues();
		while (it.hasNext()) {
			DemocracyIssue issue = it.next();
			// Listed only where reasonVoteNotAllowed gives null for this player.
			if (issue.reasonVoteNotAllowed(player, null) == null) {
				player.sendMessage(ChatColor.GRAY + issue.summarizeStatus(player.getName(), accountable));
				count++;
			}
		}
		if (count == 0) {
			player.sendMessage(ChatColor.GRAY + "There are no proposals open for your vote.");
		}
		return true;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Help is checked before the Player test, so the console can still read the usage.
		if (args.length > 0 && args[0].equalsIgnoreCase("help")) {
			return onHelp(sender);
		}
		// castVote takes a Player, so the console cannot vote.
		if (!(sender instanceof Player)) {
			sender.sendMessage(ChatColor.RED + "Only players can vote.");
			return true;
		}
		Player player = (Player) sender;

		String choice = null;
		if (label.equalsIgnoreCase("aye") || label.equalsIgnoreCase("nay")) {
			// No proposal makes Bukkit show the command's usage text.
			if (args.length == 0) {
				return false;
			}
			// The label itself is the choice, lower-cased, so /AYE votes "aye".
			choice = label.toLowerCase();
		} else if (args.length == 0) {
			return listVotableIssues(player);
		} else if (args.length > 1) {
			// Only the second word is the choice; further words are ignored.
			choice = args[1];
		}

		// args is never empty here: an empty /aye or /nay returned false, and an empty /vote
		// listed.
		DemocracyIssue issue = democracy.findIssue(args[0]);
		if (issue == null) {
			player.sendMessage(ChatColor.RED + "Cannot find that proposal to vote on.");
			return true;
		}
		// Only /vote <issue> gets here without a choice; it shows the options and casts nothing.
		if (choice == null) {
			player.sendMessage(ChatColor.GRAY + issue.summarizeChoices(player.getName()));
			return true;
		}

		// castVote explains a refusal, or confirms or announces the vote.
		issue.castVote(player, choice);
		return true;
	}
}
