/*
 * Handles the /propose and /nominate commands: it pages through the sender's own issues, creates
 * or edits an issue that is not yet open through dash options, and opens it for votes. onCommand
 * treats a missing or positive numeric first argument as a page request. Otherwise it takes that
 * argument as the issue name and looks it up in the shared Democracy instance. It then either
 * builds a new issue from configured defaults or checks that the sender owns an unopened one.
 * Options are applied in order, leftover words become the description, and only then is a new
 * issue registered and, if asked, opened and announced.
 */
package cc.halley.bukkit.democracy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.Configuration;
import org.bukkit.entity.Player;

public class DemocracyProposeCommand implements CommandExecutor
{
	/**
	 * Shared plugin state that every method here reads or changes: config, the issue registry and
	 * announcements.
	 */
	protected Democracy democracy;
	
	public DemocracyProposeCommand(Democracy democracy)
	{
		this.democracy = democracy;
	}
	
	/**
	 * Always returns true, so Bukkit does not also print the command's usage string after this
	 * help text.
	 */
	public boolean onHelpPropose(CommandSender sender)
	{
		sender.sendMessage(ChatColor.GRAY + "usage: /propose [page]: show pending issues");
		sender.sendMessage(ChatColor.GRAY + "usage: /propose <issue> [-options] [text]");
		sender.sendMessage(ChatColor.GRAY + "  -cancel:         cancels the proposal");
		sender.sendMessage(ChatColor.GRAY + "  -rollcall:       voters vote /aye to join");
		sender.sendMessage(ChatColor.GRAY + "  -choices x,y,z:  voters /vote x or y or z");
		sender.sendMessage(ChatColor.GRAY + "  -duration 2h:    proposal open for 2 hours");
		sender.sendMessage(ChatColor.GRAY + "  -open:     opens the proposal for votes");
		sender.sendMessage(ChatColor.GRAY + "Proposal can be altered options until -open.");
		return true;
	}
	
	public boolean onHelpNominate(CommandSender sender)
	{
		sender.sendMessage(ChatColor.GRAY + "usage: /nominate <player> [-options] [text]");
		sender.sendMessage(ChatColor.GRAY + "  -cancel:         cancels the nomination");
		sender.sendMessage(ChatColor.GRAY + "  -duration 2h:    nomination open for 2 hours");
		sender.sendMessage(ChatColor.GRAY + "  -open:           opens the nomination for votes");
		sender.sendMessage(ChatColor.GRAY + "Nomination can be altered options until -open.");
		sender.sendMessage(ChatColor.GRAY + "You cannot nominate yourself.  Making a");
		sender.sendMessage(ChatColor.GRAY + "nomination assumes you vote /aye for yourself.");
		return true;
	}
	
	/**
	 * Collects only issues whose proponent equals the sender's name and shows them five per page,
	 * sorted by name. Returns false when the 1-based page is past the end.
	 */
	public boolean listMyProposals(CommandSender sender,int page)
	{
		String who = sender.getName();
		Configuration config = democracy.getConfig();
		// Passed to each issue's status summary; defaults to true when the config key is absent.
		boolean accountable = config.getBoolean("voting.accountable-vetoes",true);
		
		List<DemocracyIssue> issues = new ArrayList<DemocracyIssue>();
		Iterator<DemocracyIssue> it = democracy.getAllIssues();
		while (it.hasNext()) {
			DemocracyIssue issue = it.next();
			if (!issue.proponent.equals(who)) continue;
			issues.add(issue);
		}
		
		final int PAGE = 5;
		// Converts the 1-based page to a 0-based index. With 7 issues, page 2 becomes index 1, and
		// 1*5=5 is below 7, so it is shown.
		page--;
		if ((page * PAGE) >= issues.size()) {
			sender.sendMessage(ChatColor.GRAY + "You have no more proposals to review.");
			return false;
		}
		
		// Sorting happens after the empty-page check, so a request past the end skips it.
		Collections.sort(issues, new Comparator<DemocracyIssue>() {
			@Override
			public int compare(DemocracyIssue a,DemocracyIssue b)
			{return a.name.compareTo(b.name);}});
		
		// The page count rounds up: with 7 issues, (7+5-1)/5 = 2 pages.
		sender.sendMessage(ChatColor.GRAY + "Your pending proposals, " +
				ChatColor.GOLD + "page " + (page+1) + " of " +  ((issues.size() + PAGE - 1) / PAGE));
		// Stops at the page end or the list end, so with 7 issues page 2 shows entries 5 and 6
		// only.
		for (int i=page*PAGE; i<page*PAGE+PAGE && i<issues.size(); i++) {
			DemocracyIssue issue = issues.get(i);
			sender.sendMessage(ChatColor.GRAY + issue.summarizeStatus(who,accountable));
		}
		return true;
	}
	
	@Override
	public boolean onCommand(CommandSender sender,Command command,String label,String[] args)
	{
		int page = 0;
		try {
			// A non-numeric first argument throws, leaving page at 0, so the argument falls
			// through and is used as an issue name. Zero or negative numbers also fall through.
			page = (args.length == 0) ? 1 : Integer.parseInt(args[0]);
		} catch (Exception e) {}
		if (page > 0) {
			this.listMyProposals(sender,page);
			return true;
		}
		
		int argp = 0;
		// args has at least one element here, because an empty array set page to 1 and returned
		// above.
		String name = args[argp++];
		if (name.startsWith("-")) {
			sender.sendMessage(ChatColor.RED + "Proposals must be given a name first.");
			return false;
		}
		if (name.equalsIgnoreCase("help")) {
			return "nominate".equalsIgnoreCase(label) ? this.onHelpNominate(sender) : this.onHelpPropose(sender);
		}
		
		// The reserved-name check runs before the "list" check, so "list" is handled only if it is
		// not reserved.
		if (DemocracyIssue.isIssueNameReserved(name)) {
			sender.sendMessage(ChatColor.RED + "Cannot use '" + name + "' as a proposal name.");
			return false;
		}
		if (name.equalsIgnoreCase("list")) {
			this.listMyProposals(sender,1);
			return true;
		}
		
		String who = sender.getName();
		DemocracyIssue issue = this.democracy.findIssue(name);
		Configuration config = democracy.getConfig();
		boolean addIssue = false;
		
		// Only a new issue counts against the proposal limits. Editing an existing one never
		// checks them.
		if (issue == null) {
			if (this.tooManyProposals(config,sender)) {
				sender.sendMessage(ChatColor.RED + "Wait for some proposals to clear out.");
				return true;
			}
			// The sender becomes proponent; later edits are allowed only to that same name.
			issue = new DemocracyIssue(name,who);
			addIssue = true;
			if ("nominate".equalsIgnoreCase(label)) issue.type = DemocracyIssue.NOMINATION;
			
			// sensible defaults
			issue.minimum = config.getInt("default.minimum",5);
			issue.secret = config.getBoolean("default.secrecy",false);
			// Falls back to 5 hours (18,000,000 ms) when default.duration is missing or cannot be
			// parsed.
			issue.expires = parseDuration(config.getString("default.duration"));
			if (issue.expires < 0) issue.expires = 5 * 60 * 60 * 1000;  // 5 hr
		
		} else {
			// An existing issue may be edited only by its proponent and only while it is neither
			// closed nor opened.
			if (!who.equals(issue.proponent)) {
				sender.sendMessage(ChatColor.RED + issue.proponent + " already made that proposal.");
				return false;
			}
			if (issue.isClosed()) {
				sender.sendMessage(ChatColor.RED + "That proposal has already been resolved.");
				return false;
			}
			if (issue.isOpened()) {
				sender.sendMessage(ChatColor.RED + "That proposal is already open for voting.");
				return false;
			}
		}
		
		boolean summarizeOptions = false;
		boolean openIssue = false, castAye = false;
		// Options are read only while arguments start with a dash. The first plain word ends
		// option parsing and begins the description.
		while (argp < args.length && args[argp].startsWith("-")) {
			// Strips every leading dash, so -open and --open are the same.
			String option = args[argp++].substring(1);
			while (option.startsWith("-")) option = option.substring(1);
			
			// Cancel returns at once: later options and description words are ignored, and
			// removeIssue is called even for a new issue that was never added.
			if (option.equalsIgnoreCase("cancel") || option.equalsIgnoreCase("close") ||
					option.equalsIgnoreCase("end") || option.equalsIgnoreCase("abort"))
			{
				democracy.removeIssue(issue);
				sender.sendMessage(ChatColor.GREEN + "The proposal has been canceled.");
				return true;
				
			} else if (option.equalsIgnoreCase("open") || option.equalsIgnoreCase("ready") ||
					option.equalsIgnoreCase("begin") || option.equalsIgnoreCase("start"))
			{
				openIssue = true;
				// Whether opening also casts the proponent's aye depends on the command label and
				// a separate config flag for each label.
				if ("propose".equalsIgnoreCase(label) && democracy.getConfig().getBoolean("voting.proposing-includes-aye-vote",false)) {
					castAye = true;
				} else if ("nominate".equalsIgnoreCase(label) && democracy.getConfig().getBoolean("voting.nominating-includes-aye-vote",false)) {
					castAye = true;
				}
			}
			
			// These checks are separate ifs rather than an else chain, so each option is matched
			// against every branch after the cancel/open pair.
			if (option.equalsIgnoreCase("rollcall") || option.equalsIgnoreCase("roll")) {
				issue.type = DemocracyIssue.ROLLCALL;
				issue.setChoices(null);
				issue.minimum = 1;
				summarizeOptions = true;
			}
			
			// Choice issues revert to AYE, but other types, such as nomination or rollcall, keep
			// their type and only lose their choice list.
			if (option.equalsIgnoreCase("aye") || option.equalsIgnoreCase("nay") ||
					option.equalsIgnoreCase("aye,nay") || option.equalsIgnoreCase("up,down") ||
					option.equalsIgnoreCase("yes,no"))
			{
				// open choice falls back to aye/nay
				if (issue.type == DemocracyIssue.CHOICE) issue.type = DemocracyIssue.AYE;
				issue.setChoices(null);
				summarizeOptions = true;
			}
			
			// Nominations and rollcalls reject a choice list and end the command without saving
			// anything.
			if (option.equalsIgnoreCase("choice") || option.equalsIgnoreCase("choices")) {
				if (issue.type == DemocracyIssue.NOMINATION) {
					sender.sendMessage(ChatColor.RED + "Nominations must be aye/nay choices.");
					return true;
				} else if (issue.type == DemocracyIssue.ROLLCALL) {
					sender.sendMessage(ChatColor.RED + "Roll-call votes have aye/nay choices.");
					return true;
				}
				
				if (argp >= args.length) {
					sender.sendMessage(ChatColor.RED + "Provide a comma-separated list, " +
							"such as /propose flavor -choices vanilla,chocolate,banana");
					return true;
				}
				
				issue.type = DemocracyIssue.CHOICE;
				// Consumes the next argument. For example, vanilla,chocolate becomes three
				// choices, and the type is forced to CHOICE.
				issue.setChoices(args[argp++].split(","));
				summarizeOptions = true;
			}
			
			if (option.equalsIgnoreCase("players")) {
			}
			
			if (option.equalsIgnoreCase("secret")) {
				if (config.getBoolean("voting.allow-secret-vote",true)) {
					issue.secret = true;
					sender.sendMessage(ChatColor.GRAY + "Votes will not be announced.");
				} else {
					sender.sendMessage(ChatColor.GRAY + "Votes cannot be kept secret.");
				}
			}
			if (option.equalsIgnoreCase("public")) {
				if (config.getBoolean("voting.allow-public-vote",true)) {
					issue.secret = false;
					sender.sendMessage(ChatColor.GRAY + "Votes will be announced.");
				} else {
					sender.sendMessage(ChatColor.GRAY + "Votes will not be announced.");
				}
			}
			
			if (option.equalsIgnoreCase("minimum")) {
				if (argp >= args.length) {
					sender.sendMessage(ChatColor.RED + "Provide a minimum number of votes, " +
							"such as /propose spleef -minimum 6 to get at least six " +
							"aye or nay votes total.");
					return true;
				}
				
				// Parse failures leave -1, so both non-numbers and values below 1 give the same
				// error.
				int minimum = -1;
				try {
					minimum = Integer.parseInt(args[argp++]);
				} catch (Exception e) {}
				
				if (minimum < 1) {
					sender.sendMessage(ChatColor.RED + "Minimum was not a number.");
					return true;
				}
				
				sender.sendMessage(ChatColor.GRAY + "Proposal will need " + minimum + " votes (of any type) " +
						"or it expires without an answer.");
				issue.minimum = minimum;
			}
			
			if (option.equalsIgnoreCase("duration")) {
				if (argp >= args.length) {
					sender.sendMessage(ChatColor.RED + "Provide a time span for votes, " +
							"such as /propose pillowfight -duration 5m for a five minute vote.");
					return true;
				}
				
				// The value argument is consumed even when parsing fails, but the command then
				// returns.
				long expires = parseDuration(args[argp++]);
				if (expires < 0) {
					sender.sendMessage(ChatColor.RED + "Duration was not understood. " +
							"Examples:  120 (seconds) " +
							"or 45m (minutes) or 2h (hours) or 4d (days).");
					return true;
				}
				
				issue.expires = expires;
				sender.sendMessage(ChatColor.GRAY + "Proposal will allow votes for " +
						issue.summarizeDuration(expires) + ".");
			}
		}
		// The description is replaced only when words remain, so editing with options alone keeps
		// the old text.
		if (argp < args.length) {
			// final args are all the description
			issue.description = "";
			// issue.description is briefly reused as the separator: it is empty before the first
			// word and a space afterwards, so "a b" joins to "a b" with no leading space.
			StringBuilder sb = new StringBuilder();
			while (argp < args.length) {
				sb.append(issue.description);
				issue.description = " ";
				sb.append(args[argp++]);
			}
			issue.description = sb.toString();
		}
		
		// A new issue is registered only after all options have passed, so any early return above
		// leaves it unsaved.
		if (addIssue) {
			democracy.addIssue(issue);
			sender.sendMessage(ChatColor.GREEN + "You've proposed a new issue to vote.");
		}
		
		if (openIssue) {
			issue.open();
			democracy.announceIssue(issue);
			// The automatic aye is cast only for player senders. The secret flag is forced true
			// around castVote and then restored, so the issue keeps its chosen setting.
			if (castAye && sender instanceof Player) {
				boolean secret = issue.secret;
				issue.secret = true;
				issue.castVote((Player)sender,"aye");
				issue.secret = secret;
			}
		} else {
			// When the issue stays closed, the reply reminds the sender of the exact command that
			// opens it.
			if (summarizeOptions) {
				sender.sendMessage(issue.summarizeOptions());
			}
			sender.sendMessage(ChatColor.GRAY + "To open for voting: " +
					"/" + label + " " + name + " -open");
		}
		return true;
	}
	
	/**
	 * Checks the global issue count first, then the per-player count. Non-player senders, such as
	 * the console, face only the global limit.
	 */
	private boolean tooManyProposals(Configuration config,CommandSender who)
	{
		int limit = config.getInt("limits.open-proposals",5);
		if (democracy.countAllIssues() >= limit) return true;
		
		if (who instanceof Player) {
			Player player = (Player) who;
			limit = config.getInt("limits.open-proposals-per-player",1);
			if (democracy.countProposedIssues(player) >= limit) return true;
		}
		
		return false;
	}
	
	private long parseDuration(String string)
	{
		// Accepts a number with an optional unit suffix (s, m, h, d),
		//  such as "5m" for five minutes; returns milliseconds or -1
		if (string == null) return -1;
		// Lowercasing lets 2H and 2h mean the same; only one trailing unit letter is removed.
		string = string.toLowerCase().trim();
		int seconds = 0;
		int unit = 1;
		
		// No suffix means seconds, so "120" is 120 seconds. "m" means minutes.
		if (string.endsWith("s")) {
			unit = 1;
			string = string.substring(0,string.length()-1);
		} else if (string.endsWith("m")) {
			unit = 60;
			string = string.substring(0,string.length()-1);
		} else if (string.endsWith("h")) {
			unit = 60 * 60;
			string = string.substring(0,string.length()-1);
		} else if (string.endsWith("d")) {
			unit = 60 * 60 * 24;
			string = string.substring(0,string.length()-1);
		}
		string = string.trim();
		
		try {
			seconds = Integer.parseInt(string);
		} catch (Exception e) { return -1; }
		// Zero, negative and non-numeric values all return -1, which callers treat as "not
		// understood".
		if (seconds < 1) return -1;
		
		// For example, "2h" gives seconds 2 and unit 3600, which is 2*3600*1000 = 7,200,000 ms.
		return seconds * unit * 1000L;
	}
}
