package cc.halley.bukkit.democracy;

import cc.halley.bukkit.CommonPlugin;
import cc.halley.kata.S;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.Configuration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

/**
 * This is the main class for the Democracy Bukkit plugin.
 */
public class Democracy extends CommonPlugin {

	/** The main database of issues. */
	protected Map<String, DemocracyIssue> issues = new HashMap<String, DemocracyIssue>();

	/** A handle on the player event listener */
	private final DemocracyPlayerListener playerListener = new DemocracyPlayerListener(this);

	/**
	 * Sets the default values for configuration keys, if they are not already in the configuration file.
	 *
	 * @param config the configuration
	 */
	@Override
	public void setConfigDefaults(Configuration config) {
		config.addDefault("backend", "file");
		config.addDefault("backends.file.file", "proposals.data");
		config.addDefault("default.minimum", 5);
		config.addDefault("default.secrecy", false);
		config.addDefault("default.duration", "15m");
		config.addDefault("limits.open-proposals", 5);
		config.addDefault("limits.open-proposals-per-player", 1);
		config.addDefault("voting.allow-nominating-self", false);
		config.addDefault("voting.proposing-includes-aye-vote", false);
		config.addDefault("voting.nominating-includes-aye-vote", true);
		config.addDefault("voting.allow-secret-vote", true);
		config.addDefault("voting.allow-public-vote", true);
		config.addDefault("voting.allow-change-vote", false);
		config.addDefault("voting.allow-vetoes", true);
		config.addDefault("voting.accountable-vetoes", true);
		config.addDefault("voting.allow-console-enact-veto", true);
	}

	/**
	 * Loads the plugin state.
	 */
	@Override
	public void loadState() {
		// Constructing a throwaway issue before loading forces DemocracyIssue to be initialized
		// first; the instance is never stored in the issue map.
		new DemocracyIssue("-", "-");

		loadIssues();
		int iCount = issues.size();
		info("Found " + iCount + " proposals.");
		if (iCount > 15) {
			info(S.plural(iCount, "This", "These") + " may be unopened, open for votes, " +
					"or ready to tally.");
		} else if (iCount > 0) {
			for (DemocracyIssue issue : issues.values()) {
				info(issue.summarizeStatus(null, true));
			}
		}
	}

	/**
	 * Register for desired events.
	 *
	 * @param pm Bukkit's plugin manager
	 */
	@Override
	public void registerEvents(PluginManager pm) {

		pm.registerEvents(playerListener, this);

	}
	
	/**
	 * Register commands with Bukkit.
	 *
	 * @param pm Bukkit's plugin manager
	 */
	@Override
	public void registerCommands(PluginManager pm) {
		
		getCommand("vote").setExecutor(new DemocracyVoteCommand(this));
		getCommand("aye").setExecutor(new DemocracyVoteCommand(this));
		getCommand("nay").setExecutor(new DemocracyVoteCommand(this));

		getCommand("tally").setExecutor(new DemocracyTallyCommand(this));

		getCommand("propose").setExecutor(new DemocracyProposeCommand(this));
		getCommand("nominate").setExecutor(new DemocracyProposeCommand(this));

		getCommand("enact").setExecutor(new DemocracyEnactCommand(this));
		getCommand("veto").setExecutor(new DemocracyEnactCommand(this));
	
	}

	/**
	 * Schedule any tasks.
	 *
	 * @param pm Bukkit's plugin manager
	 */
	@Override
	public void scheduleTasks(PluginManager pm) {

		Runnable checkIssuesTask = new Runnable() {
			@Override
			public void run() {
				checkIssuesDue();
			}
		};
		// The first check waits 600 ticks, about 30 seconds at 20 ticks per second, after
		// scheduling.
		int initialDelayTicks = 600;
		int repeatingTicks = 107;
		// A synchronous task runs on the main server thread, so the issue map is only touched from
		// that thread by this task.
		getServer().getScheduler().scheduleSyncRepeatingTask(this, checkIssuesTask, initialDelayTicks, repeatingTicks);

	}

	/**
	 * Saves the plugin's state.
	 */
	@Override
	public void saveState() {
		saveIssues();
	}

	/**
	 * Attempts to read the file and all the issues in it.
	 */
	private void loadIssues() {
		info("Loading proposals...");
		// The path is built from "basedir" plus the file key, so with both unset it is
		// "./proposals.data"; saveIssues builds the same path and both must stay in step.
		String filename = getConfig().getString("basedir", ".") + File.separator + getConfig().getString("backends.file.file", "proposals.data");
		if (!new File(filename).exists()) {
			info("file " + filename + " not found.");
			return;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(filename);
			ObjectInputStream ois = new ObjectInputStream(in);
			Object iObject = ois.readObject();
			ois.close();
			// The cast is unchecked, so a file holding any other serialized object fails here with
			// a ClassCastException, which the catch below turns into an empty issue map.
			this.issues = (HashMap<String, DemocracyIssue>)iObject;
			info("Load succeeded.");
		} catch (Exception e) {
			warning("Exception loading proposals: " + e.getClass().getName() + ": " + e.getMessage());
			warning("Could not read or parse " + filename + "; all proposals voided.");
			// Any read or parse failure discards every stored proposal rather than keeping a
			// partial map, and the next save overwrites the old file with the empty map.
			this.issues = new HashMap<String, DemocracyIssue>();
		} finally {
			try { if (in != null) in.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Checks each issue in memory for being due.  If it finds one, expires it and announces it.
	 */
	private void checkIssuesDue() {

		if (issues.isEmpty()) {
			return;
		}
		for (DemocracyIssue issue : issues.values()) {
			if (issue.isDue()) {
				issue.expire();
				announceIssue(issue);
				// At most one due issue is expired and announced per run, so with the 107-tick
				// period several due issues come out one at a time, about five seconds apart at 20
				// ticks per second.
				break;	// one per run is plenty
			}
		}

	}

	/**
	 * Writes out all issues in memory to a file.
	 */
	private void saveIssues() {
		info("Saving proposals...");
		String filename = getConfig().getString("basedir", ".") + File.separator + getConfig().getString("backends.file.file", "proposals.data");
		int iCount = issues.size();
		if (new File(filename).exists()) {
			info("Overwriting " + filename + " with " + iCount + S.plural(iCount, " proposal.", " proposals."));
		}
		FileOutputStream out = null;
		try {
			// Writing goes straight over the existing file, so a failure partway through can leave
			// a file that the next load rejects.
			out = new FileOutputStream(filename);
			ObjectOutputStream oos = new ObjectOutputStream(out);
			oos.writeObject(issues);
			oos.flush();
			oos.close();
			info("Save succeeded.");
		} catch (Exception e) {
			warning("Exception saving proposals: " + e.getClass().getName() + ": " + e.getMessage());
			warning("Could not write " + filename + "; proposals not saved.");
		} finally {
			try { if (out != null) out.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Adds an issue to memory.
	 *
	 * @param issue the issue to remember
	 */
	public void addIssue(DemocracyIssue issue) {
		// An issue with a name already present replaces the earlier one.
		issues.put(issue.name, issue);
	}

	/**
	 * Removes an issue from memory.
	 *
	 * @param name the issue name whose issue to forget
	 */
	public void removeIssue(String name) {
		if (issues.containsKey(name)) {
			issues.remove(name);
		}
	}

	/**
	 * Removes an issue from memory.
	 *
	 * @param issue the issue to forget
	 */
	public void removeIssue(DemocracyIssue issue) {
		if (issue != null) {
			removeIssue(issue.name);
		}
	}

	/**
	 * Finds an issue.
	 *
	 * @param name the name of the issue, in any letter case
	 * @return a reference to the live issue
	 */
	public DemocracyIssue findIssue(String name) {
		// An exact match wins; otherwise the first key equal ignoring case is returned, and which
		// one wins among keys differing only by case depends on HashMap order.
		if (issues.containsKey(name)) {
			return issues.get(name);
		}
		// Fall back to a case-insensitive match.
		for (String key : issues.keySet()) {
			if (key.equalsIgnoreCase(name)) {
				return issues.get(key);
			}
		}

		return null;
	}

	/**
	 * Spread the word that an issue is ready to vote on, or tally.
	 *
	 * @param issue the issue to illuminate
	 */
	public void announceIssue(DemocracyIssue issue) {

		boolean tally = issue.isClosed();
		boolean accountable = getConfig().getBoolean("voting.accountable-vetoes", true);
		String status = issue.summarizeStatus(null, accountable);
		for (Player player : getServer().getOnlinePlayers()) {
			// Tallying players hear about closed issues and voting players about open ones; a
			// player with both permissions still gets one message, and the console always gets it.
			if (tally && player.hasPermission("democracy.vote.tally")) {
				player.sendMessage(ChatColor.GOLD + status);
				continue;
			} else if (!tally && player.hasPermission("democracy.vote.vote")) {
				player.sendMessage(ChatColor.GOLD + status);
				continue;
			}
		}
		info(status);

	}

	/**
	 * Lets players who may vote or tally know who voted, how, and in which issue.
	 * 
	 * @param issue the issue that was voted on
	 * @param voter the voting player
	 * @param choice the meaning of their vote
	 */
	public static void announceVote(DemocracyIssue issue, Player voter, String choice) {

		String name = voter.getDisplayName();
		String notice = name + " voted '" + choice + "' " +
				"in the '" + issue.name + "' proposal.";

		for (Player player : voter.getServer().getOnlinePlayers()) {
			if (player.hasPermission("democracy.vote.tally") || player.hasPermission("democracy.vote.vote")) {
				player.sendMessage(ChatColor.GOLD + notice);
			}
		}
		log.info("[Democracy] " + ChatColor.stripColor(notice));

	}

	/**
	 * Ratify or veto the outcome of a vote.
	 *
	 * @param issue the issue at hand
	 * @param actor the enactor, or null for the server console
	 * @param enacted whether the resolution is ratified or not
	 * @param reason an optional reason for the action
	 */
	public void announceAction(DemocracyIssue issue, CommandSender actor, boolean enacted, String reason) {

		boolean accountable = getConfig().getBoolean("voting.accountable-vetoes", true);

		// A non-empty reason becomes ": reason"; null or empty gives no suffix, so the notice
		// still ends with a single period.
		if (!(reason == null || reason.isEmpty())) {
			reason = ": " + reason;
		} else {
			reason = "";
		}
		String verb = "ratified";
		String notice;

		// No resolution means the vote is reported as cleared, whatever the value of enacted.
		if (issue.resolution == null) {
			verb = "cleared";
		} else if (!enacted) {
			verb = ChatColor.RED + "VETOED" + ChatColor.GOLD;
		}

		// This rewrites the live issue's resolution, quoting it or setting "unresolved", so
		// calling this twice on the same issue quotes it again and a null resolution no longer
		// reads as null afterwards.
		if (issue.resolution == null) {
			issue.resolution = "unresolved";
		} else {
			issue.resolution = "'" + issue.resolution + "'";
		}

		if (actor == null) {
			// the server console
			notice = "The " + issue.resolution + " vote in the '" + issue.name + "' proposal " +
					"has been " + verb + reason + ".";
		} else {
			if (actor instanceof Player) {
				notice = ((Player)actor).getDisplayName();
			} else {
				notice = actor.getName();
			}
			notice += " has " + verb + " the " + issue.resolution + " vote in the '" + issue.name + "' proposal" +
					reason + ".";
		}

		// A veto is broadcast to players only when "voting.accountable-vetoes" is on (the
		// default); the console log always records it.
		if (enacted || accountable) {
			for (Player p : getServer().getOnlinePlayers()) {
				if (p.hasPermission("democracy.vote.tally") || p.hasPermission("democracy.vote.vote")) {
					p.sendMessage(ChatColor.GOLD + notice);
				}
			}
		}
			
		info(ChatColor.stripColor(notice));

	}

	/**
	 * Retrieve all unopened issues.
	 * 
	 * @return List of issues
	 */
	public List<DemocracyIssue> getUnopenedIssues() {
		List<DemocracyIssue> unopenedIssues = new ArrayList<DemocracyIssue>();
		for (DemocracyIssue issue : issues.values()) {
			if (issue.isUnopened()) {
				unopenedIssues.add(issue);
			}
		}
		return unopenedIssues;
	}

	/**
	 * Retrieve all open issues the player could vote on.
	 * 
	 * @param player the player whose rights to check
	 * @return List of issues
	 */
	public List<DemocracyIssue> getVotableIssues(Player player) {
		List<DemocracyIssue> votableIssues = new ArrayList<DemocracyIssue>();
		for (DemocracyIssue issue : issues.values()) {
			// An issue counts as votable when reasonVoteNotAllowed gives no reason, i.e. returns
			// null.
			if (issue.reasonVoteNotAllowed(player, null) == null) {
				votableIssues.add(issue);
			}
		}
		return votableIssues;
	}

	/**
	 * Count open issues the player could vote on.
	 *
	 * @param player the player whose rights to check
	 * @return count of issues
	 */
	public int countVotableIssues(Player player) {
		int count = 0;
		for (DemocracyIssue issue : issues.values()) {
			if (issue.reasonVoteNotAllowed(player, null) == null) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Count issues the player proposed.
	 *
	 * @param player the player whose proposals to count
	 * @return count of issues
	 */
	public int countProposedIssues(Player player) {
		int count = 0;
		for (DemocracyIssue issue : issues.values()) {
			// Proposals are matched by exact, case-sensitive player name; this fails if an issue's
			// proponent is null.
			if (issue.proponent.equals(player.getName())) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Count resolved issues.
	 * 
	 * @return total count of resolved issues
	 */
	public int countResolvedIssues() {
		int count = 0;
		for (DemocracyIssue issue : issues.values()) {
			if (issue.isClosed()) {
				count++;
			}
		}
		return count;	
	}

	/**
	 * Iterates across all issues, open, closed, and resolved.
	 * 
	 * @return an Iterator across the entire collection
	 */
	public Iterator<DemocracyIssue> getAllIssues() {
		// The iterator runs over the live map, so adding or removing issues while it is in use
		// breaks iteration.
		return issues.values().iterator();
	}

	/**
	 * Counts all issues known.
	 * 
	 * @return a count
	 */
	public int countAllIssues() {
		return issues.size();
	}

}
