/*
 * Keeps the proposals in memory in a map keyed by name and links that map to the server.
 * CommonPlugin's onEnable drives the setup in order: setConfigDefaults runs on first start only,
 * then the join listener, the command executors and the repeating expiry task are registered, and
 * then loadState reads the map back from a Java-serialized file. saveState writes the map to the
 * same file on disable. Command classes reach the map through addIssue, findIssue, removeIssue and
 * the list and count helpers. The announce methods send status text to online players chosen by
 * permission and copy it to the server log.
 */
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
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.plugin.PluginManager;
import org.bukkit.util.config.Configuration;

/**
  Manage and vote on issues in-game.
 <p>
Proposals are saved to a file when the plugin is disabled and loaded
again when it is enabled.
 */
public class Democracy extends CommonPlugin {

    /**
     * loadIssues replaces this whole map, so an iterator taken from getAllIssues before a load
     * still walks the old map.
     */
    protected Map<String, DemocracyIssue> issues = new HashMap<String, DemocracyIssue> ();
    private final DemocracyPlayerListener playerListener = new DemocracyPlayerListener(this);

    @Override
    public void setConfigDefaults (Configuration config) {
        // Runs only when the configuration has no "enabled" key, so it never overwrites values a
        // server owner has edited.
        config.setProperty("backend", "file");
        config.setProperty("backends.file.file", "proposals.data");
        config.setProperty("default.minimum", 5);  // number of votes needed for a result
        config.setProperty("default.secrecy", false);
        config.setProperty("default.duration", "15m");
        config.setProperty("limits.open-proposals", 5);
        config.setProperty("limits.open-proposals-per-player", 1);
        config.setProperty("voting.allow-nominating-self", false);
        config.setProperty("voting.proposing-includes-aye-vote", false);  // proposing includes an aye vote
        config.setProperty("voting.nominating-includes-aye-vote", true);  // nominating includes an aye vote
        config.setProperty("voting.allow-secret-vote", true);
        config.setProperty("voting.allow-public-vote", true);
        config.setProperty("voting.allow-change-vote", false);
        config.setProperty("voting.allow-vetoes", true);  // allow player vetoes of results
        config.setProperty("voting.accountable-vetoes", true);
        config.setProperty("voting.allow-console-enact-veto", true);  // may the console /enact or /veto?
    }

    @Override
    public void loadState () {
        // Building a throwaway issue fills the reserved names before any /propose is checked.
        new DemocracyIssue("-", "-");
        // This may swap in the map read from disk, so the count below reflects the file contents,
        // not the empty initial map.
        loadIssues();

        int open = issues.size();
        info("Found " + open + " proposals.");
        // list each proposal only when there are not too many of them
        if (open > 15)
            info(S.plural(open, "This", "These") + " may be unopened, open for votes, or ready to tally.");
        else if (open > 0)
            for (DemocracyIssue issue : issues.values())
                info(issue.summarizeStatus(null, true));  // issues are always announced accountably
    }

    @Override
    public void registerEvents (PluginManager pm) {
        pm.registerEvent(Event.Type.PLAYER_JOIN, playerListener, Event.Priority.Normal, this);
    }

    @Override
    public void registerCommands (PluginManager pm) {
        // /enact and /veto share one executor class, which tells them apart by the label the
        // sender typed; each command still gets its own instance.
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
     * At 20 ticks per second, the first check comes after 600 ticks, which is 30 seconds, and
     * later checks every 107 ticks, about 5.35 seconds.
     */
    @Override
    public void scheduleTasks (PluginManager pm) {
        // scheduleSyncRepeatingTask() arguments: (plugin, task, delay, period)
        // delay and period are in ticks (1/20 sec)
        getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable(){
            public void run() {
                // A synchronous task runs on the main server thread, so it reads the map in step
                // with command handling and needs no locking.
                checkIssuesDue();
            }}, 600, 107);
    }

    //-------------------------------------------- I/O and data

    @Override
    public void saveState () {
        saveIssues();
    }

    @SuppressWarnings("unchecked")
    private void loadIssues () {
        log.info("[Democracy] Loading proposals...");
        // With the defaults CommonPlugin writes, this gives "plugins/<plugin name>" plus the
        // separator plus "proposals.data"; a missing basedir falls back to the working directory.
        String filename = config.getString("basedir", ".") + File.separator + config.getString("backends.file.file", "proposals.data");
        // When there is no file, the map keeps its current contents, which is the empty map built
        // at field initialisation.
        if (!(new File(filename)).exists()) {
            log.info("[Democracy] file " + filename + " not found.");
            return;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(filename);
            ObjectInputStream ois = new ObjectInputStream(in);
            Object result = ois.readObject();
            ois.close();
            // The cast is unchecked, so a file holding some other serialized type would only fail
            // later, when its entries are read as DemocracyIssue.
            issues = (HashMap<String, DemocracyIssue>) result;
            log.info("[Democracy] Load succeeded.");
        } catch (Exception e) {
            log.warning("[Democracy] Exception loading proposals: " + e.getClass().getName() + ": " + e.getMessage());
            log.warning("[Democracy] Could not read or parse " + filename + "; all proposals voided.");
            // Any read or cast failure discards the whole file's contents rather than keeping a
            // partial map.
            issues = new HashMap<String, DemocracyIssue>();
        } finally {
            try { if (in != null) in.close(); } catch (Exception e) {}
        }
    }

    private void checkIssuesDue () {
        if (issues.isEmpty())
            return;
        // Stops at the first due proposal, so several due at once are expired and announced on
        // later runs, one every 107 ticks.
        for (DemocracyIssue issue : issues.values())
            if (issue.isDue()) {
                issue.expire();
                announceIssue(issue);
                break;  // handle at most one due proposal per run
            }
    }

    private void saveIssues () {
        log.info("[Democracy] Saving proposals...");
        String filename = config.getString("basedir", ".") + File.separator + config.getString("backends.file.file", "proposals.data");
        int count = issues.size();
        if ((new File(filename)).exists())
            log.info("[Democracy] Overwriting " + filename + " with " + count + S.plural(count, " proposal.", " proposals."));
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filename);
            ObjectOutputStream oos = new ObjectOutputStream(out);
            // The whole map is written as one object, so every DemocracyIssue and each field it
            // holds must be serializable for the save to succeed.
            oos.writeObject(issues);
            oos.flush();
            oos.close();
            log.info("[Democracy] Save succeeded.");
        } catch (Exception e) {
            log.warning("[Democracy] Exception saving proposals: " + e.getClass().getName() + ": " + e.getMessage());
            // A failed save is only logged; the in-memory map is left unchanged.
            log.warning("[Democracy] Could not write " + filename + "; proposals not saved.");
        } finally {
            try { if (out != null) out.close(); } catch (Exception e) {}
        }
    }

    public void addIssue (DemocracyIssue issue) {
        // A proposal with a name already in the map replaces the earlier one.
        issues.put(issue.name, issue);
    }

    public void removeIssue (String name) {
        if (issues.containsKey(name))
            issues.remove(name);
    }

    public void removeIssue (DemocracyIssue issue) {
        if (issue != null)
            removeIssue(issue.name);
    }

    /**
     * Tries an exact key first, then scans for a case-insensitive match, so "Bridge" finds a
     * proposal stored as "bridge"; if several keys differ only by case, the one returned depends
     * on hash iteration order.
     */
    public DemocracyIssue findIssue (String name) {
        if (issues.containsKey(name))
            return issues.get(name);
        for (String key : issues.keySet())
            if (key.equalsIgnoreCase(name))
                return issues.get(key);
        return null;
    }

    public void announceIssue (DemocracyIssue issue) {
        // A closed proposal goes to holders of the tally permission and an open one to holders of
        // the cast permission; the two tests exclude each other, so a player with both permissions
        // gets one message.
        boolean resolved = issue.isClosed();
        boolean accountable = config.getBoolean("voting.accountable-vetoes", /* default */ true);
        // The null player argument asks for a status line that is not aimed at a particular
        // player.
        String message = issue.summarizeStatus(null, accountable);
        for (Player player : getServer().getOnlinePlayers()) {
            if (resolved && player.hasPermission("democracy.vote.tally"))
                player.sendMessage(ChatColor.GOLD + message);
            if (!resolved && player.hasPermission("democracy.vote.cast"))
                player.sendMessage(ChatColor.GOLD + message);
        }
        log.info("[Democracy] " + message);
    }

    /**
     * Static so it can be called without a plugin reference; it finds online players through the
     * voter's own server.
     */
    public static void announceVote (DemocracyIssue issue, Player voter, String choice) {
        String who = voter.getDisplayName();
        String message = who + " voted '" + choice + "' in the '" + issue.name + "' proposal.";
        for (Player player : voter.getServer().getOnlinePlayers()) {
            if (player.hasPermission("democracy.vote.tally") || player.hasPermission("democracy.vote.cast"))
                player.sendMessage(ChatColor.GOLD + message);
        }
        log.info("[Democracy] " + message);
    }

    /**
     * Announce an enactment or a veto.  Vetoes are only broadcast to
     * players when vetoes are accountable; both are always logged.
     */
    public void announceAction (DemocracyIssue issue, CommandSender sender, boolean enactment, String reason) {
        boolean acctVetoes = config.getBoolean("voting.accountable-vetoes", /* default */ true);
        // A non-empty reason becomes ": too costly" and so on; an empty reason stays empty and
        // adds nothing to the sentence.
        if (reason != null && !reason.isEmpty())
            reason = ": " + reason;
        String verb = "ratified";
        // A proposal with no resolution is reported as "cleared" whether the command enacted or
        // vetoed it.
        if (issue.resolution == null)
            verb = "cleared";
        else if (!enactment)
            verb = ChatColor.RED + "VETOED" + ChatColor.GOLD;
        // This rewrites the issue's own resolution field, adding quotes or the text "unresolved",
        // so it must run only once per issue; DemocracyEnactCommand removes the issue right after.
        if (issue.resolution == null)
            issue.resolution = "unresolved";
        else
            issue.resolution = "'" + issue.resolution + "'";
        String message;
        if (sender == null)
            message = "The " + issue.resolution + " vote in the '" + issue.name + "' proposal has been " + verb + reason + ".";
        else {
            if (sender instanceof Player)
                message = ((Player) sender).getDisplayName();
            else
                message = sender.getName();
            message += " has " + verb + " the " + issue.resolution + " vote in the '" + issue.name + "' proposal" + reason + ".";
        }
        // When vetoes are not accountable, a veto reaches only the server log below, never the
        // players.
        if (enactment || acctVetoes)
            for (Player player : getServer().getOnlinePlayers()) {
                if (player.hasPermission("democracy.vote.tally") || player.hasPermission("democracy.vote.cast"))
                    player.sendMessage(ChatColor.GOLD + message);
            }
        // The red VETOED marker is stripped so the log holds plain text.
        log.info("[Democracy] " + ChatColor.stripColor(message));
    }

    // proposals that are not yet open
    public List<DemocracyIssue> getUnopenedIssues () {
        List<DemocracyIssue> list = new ArrayList<DemocracyIssue>();
        for (DemocracyIssue i : issues.values())
            if (i.isUnopened())
                list.add(i);
        return list;
    }

    // issues votable by a player, or votable by anyone
    public List<DemocracyIssue> getVotableIssues (Player player) {
        List<DemocracyIssue> list = new ArrayList<DemocracyIssue>();
        for (DemocracyIssue i : issues.values())
            if (i.reasonVoteNotAllowed(player, null) == null)
                list.add(i);
        return list;
    }

    // see above, count.
    public int countVotableIssues (Player player) {
        int count = 0;
        for (DemocracyIssue i : issues.values())
            if (i.reasonVoteNotAllowed(player, null) == null)
                ++count;
        return count;
    }

    public int countProposedIssues (Player player) {
        int count = 0;
        for (DemocracyIssue i : issues.values())
            if (i.proponent.equals(player.getName()))
                ++count;
        return count;
    }
    
    public int countResolvedIssues () {
        int count = 0;
        for (DemocracyIssue i : issues.values())
            if (i.isClosed())
                ++count;
        return count;
    }

    public Iterator<DemocracyIssue> getAllIssues () {
        // The iterator runs over the live map, so adding or removing proposals while it is in use
        // throws ConcurrentModificationException.
        return issues.values().iterator();
    }

    public int countAllIssues () {
        return issues.size();
    }

}
