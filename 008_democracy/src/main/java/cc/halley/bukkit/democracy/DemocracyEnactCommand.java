/*
 * Resolves a proposal from a command: the label chooses enactment or veto, the first argument
 * names the proposal and any further arguments form the reason. After checks against configuration
 * and the proposal's state, it passes everything to Democracy.announceAction and then removes the
 * proposal from the plugin's map.
 */
package cc.halley.bukkit.democracy;

import cc.halley.bukkit.CommonPlugin;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles /enact and /veto: resolves an open proposal, announces the
 * action with an optional reason, and removes the proposal.
 */
public class DemocracyEnactCommand implements CommandExecutor {

    private Democracy democracy = null;

    public DemocracyEnactCommand (Democracy democracy) {
        this.democracy = democracy;
    }

    public boolean onHelp (CommandSender sender) {
        sender.sendMessage(ChatColor.GRAY + "usage: /enact <issue> [<reason>]");
        return true;
    }

    @Override
    public boolean onCommand (CommandSender sender, Command command, String label, String[] args) {

        boolean enactment = true;
        // Bukkit passes the alias that was typed, so only "veto" selects a veto and any other
        // label enacts.
        if (label.equalsIgnoreCase("veto")) {
            if (!democracy.getConfig().getBoolean("voting.allow-vetoes", /* default */ true)) {
                sender.sendMessage(ChatColor.RED + "Vetoes are not allowed.");
                return true;
            }
            enactment = false;
        }

        // assume the first token is the issue name
        // an issue named "help" cannot be enacted
        int argp = 0;
        if (argp >= args.length)
            return false;

        // The console check comes after the argument check, so a console sender with no arguments
        // still sees usage.
        if (!(sender instanceof Player) && ! democracy.getConfig().getBoolean("voting.allow-console-enact-veto", true)) {
            CommonPlugin.log.warning("Only logged-in players can enact proposals.");
            return true;
        }
        
        String name = args[argp++];
        if (name.equalsIgnoreCase("help"))
            return onHelp(sender);
    
        DemocracyIssue issue = democracy.findIssue(name);
        if (issue == null) {
            sender.sendMessage(ChatColor.RED + "Cannot find that proposal to " + (enactment ? "enact" : "veto") + ".");
            return true;
        }
    
        if (issue.isUnopened()) {
            sender.sendMessage(ChatColor.RED + "Cannot " + (enactment ? "enact" : "veto") + " a proposal that is not yet open.");
            return true;
        }

        // Vetoes skip this check, so a veto can end a proposal that is still open; an enactment
        // has to wait until expiry, and the remaining milliseconds are formatted for the message.
        if (enactment && !issue.isExpired()) {
            String remain = issue.summarizeDuration(issue.expires - System.currentTimeMillis());
            sender.sendMessage(ChatColor.RED + "Cannot enact a proposal that's still open. Time remaining: " + remain + ".");
            return true;
        }
    
        // concat all remaining arguments if they are present
        String reason = null;
        StringBuilder sb = new StringBuilder();
        String separator = "";
        // With arguments "bridge too costly", the name is "bridge" and the reason becomes "too
        // costly"; with no extra arguments the reason is the empty string, never null.
        while (argp < args.length) {
            sb.append(separator);
            separator = " ";
            sb.append(args[argp++]);
        }
        reason = sb.toString();

        democracy.announceAction(issue, sender, enactment, reason);

        // Removal must follow announceAction, which has already rewritten the issue's resolution
        // for display.
        democracy.removeIssue(issue);
        return true;
    }
}
