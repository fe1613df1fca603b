/*
 * Tells a joining player, in gray chat text, how many proposals they can vote on, how many are
 * resolved and how many of their own are outstanding. Each note depends on its own permission and
 * is sent only when its count from the plugin is above zero.
 */
package cc.halley.bukkit.democracy;

import cc.halley.kata.S;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerListener;

public class DemocracyPlayerListener extends PlayerListener {
	private final Democracy plugin;

	public DemocracyPlayerListener(Democracy instance) {
		plugin = instance;
	}
	
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		summarizePlayerIssues(event.getPlayer());
	}

	/**
	 * Public so it can also be called outside the join event. Each check is independent, so a
	 * player can receive none, some or all three notes.
	 */
	public void summarizePlayerIssues(Player player) {
		int n;
		if(player.hasPermission("democracy.vote.vote")) {
			n = plugin.countVotableIssues(player);
			if(n > 0) {
				player.sendMessage(ChatColor.GRAY + "There " + 
						S.plural(n, "is", "are") + " " + n +
						S.plural(n, " proposal", " proposals") + 
						" open for a vote. See /vote for more.");
			}
		}
		if(player.hasPermission("democracy.vote.tally")) {
			n = plugin.countResolvedIssues();
			if(n > 0) {
				player.sendMessage(ChatColor.GRAY + "There " + 
						S.plural(n, "is", "are") + " " + n +
						S.plural(n, " proposal", " proposals") + 
						" now resolved. See /tally for more.");
			}
		}
		if(player.hasPermission("democracy.admin.propose")) {
			n = plugin.countProposedIssues(player);
			if(n > 0) {
				player.sendMessage(ChatColor.GRAY + "You have " + n +
						S.plural(n, " proposal", " proposals") + 
						" outstanding. See /propose for more.");
			}
		}
	}
}
