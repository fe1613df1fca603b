/*
 * Handles /enact and /veto. It first lets due issues expire, then turns away vetoes when they are
 * switched off, calls with no arguments, and console senders when configured to. The named
 * proposal must exist and be open, and an enactment must also have expired. Any words after the
 * name become the reason, passed to the plugin's announcement, and the proposal is then removed.
 */
package cc.halley.bukkit.democracy;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DemocracyEnactCommand implements CommandExecutor {
	private Democracy democracy = null;
	
	public DemocracyEnactCommand(Democracy democracy) {
		this.democracy = democracy;
	}	
	
	public boolean onHelp(CommandSender sender) {
		sender.sendMessage(ChatColor.GRAY+"usage: /enact <issue> [<reason>]");
		return true;
	}
	
	@Override
	public boolean onCommand(
			CommandSender sender,
			Command command,
			String label,
			String[] args
	) {
		// Runs before the state checks so a due issue may already be marked expired. It expires at
		// most one issue, though, and not necessarily this one.
		democracy.checkIssuesDue();
		
		boolean enactment = true;
		if ( label.equalsIgnoreCase("veto") ) {
			if ( ! Democracy.config.getBoolean("voting.allow-vetoes", true) ) {
				sender.sendMessage(ChatColor.RED+"Vetoes are not allowed.");
				return true;
			}
			enactment = false;
		}

		int argp = 0;
		if ( argp >= args.length ) {
			// Returning false makes Bukkit show the command's usage text.
			return false;
		}

		if ( ! (sender instanceof Player) && ! Democracy.config.getBoolean("voting.allow-console-enact-veto", true) ) {
			// The refusal goes to the server log, not to the sender.
			Democracy.log.warning("Only logged-in players can enact proposals.");
			return true;
		}
		
		String name = args[argp++];

		if ( name.equalsIgnoreCase("help") ) {
			return onHelp(sender);
		}
		
		DemocracyIssue issue = democracy.findIssue(name);
		
		if ( issue == null ) {
			sender.sendMessage(ChatColor.RED+"Cannot find that proposal to "+(enactment?"enact":"veto")+".");
			return true;
		}
		if ( issue.isUnopened()) {
			sender.sendMessage(ChatColor.RED+"Cannot "+(enactment?"enact":"veto")+" a proposal that is not yet open.");
			return true;
		}

		// Vetoes skip this test, so an open issue can be vetoed before it expires.
		if (  enactment && ! issue.isExpired() ) {
			String remain = issue.summarizeDuration( issue.expires - System.currentTimeMillis() );
			sender.sendMessage(ChatColor.RED+"Cannot enact a proposal that's still open. Time remaining: "+remain+".");
			return true;
		}

		String reason = null;
		StringBuilder sb = new StringBuilder();
		// remaining arguments form the reason, joined by spaces
		String separator = "";
		// For args ["x","too","late"] this gives the reason "too late". With no extra words the
		// reason is "", which announceAction treats as no reason.
		while ( argp < args.length ) {
			sb.append( separator );
			separator = " ";
			sb.append( args[argp++] );
		}
		reason = sb.toString();

		democracy.announceAction( issue, sender, enactment, reason );

		// The issue is removed after the announcement, whether it was enacted or vetoed.
		democracy.removeIssue( issue );
		
		return true;
	}

}
