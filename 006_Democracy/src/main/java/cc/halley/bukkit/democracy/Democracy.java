/*
 * Runs a Bukkit plugin that keeps named proposals in an in-memory map, keyed by name, which
 * command executors reach through this instance. On enable it writes default settings if needed,
 * registers a join listener and the command executors, reads the map from a serialized file, and
 * starts a repeating task. That task expires due proposals and announces them. On disable the map
 * is written back to the same file. The remaining methods filter or count proposals and broadcast
 * status, vote and enact/veto messages to online players chosen by permission, and also log each
 * one.
 */
package cc.halley.bukkit.democracy;

import cc.halley.kata.Filter;
import cc.halley.kata.S;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.config.Configuration;

public class Democracy extends JavaPlugin {

	protected static Logger log;
	protected static Configuration config = null;
	/**
	 * Keyed by each issue's name, so adding a second issue under an existing name replaces the
	 * first. loadIssues swaps in a whole new map, and does so again on a failed load.
	 */
	protected Map<String,DemocracyIssue> issues = new HashMap<String,DemocracyIssue>();
	
	private final DemocracyPlayerListener playerListener = new DemocracyPlayerListener(this);

	
    // functions called by the API

    @Override
	public void onEnable(){
		log = Logger.getLogger("Minecraft");
		
		config = this.getConfiguration();
		// A missing key reads as -1, so a fresh install gets the defaults. A stored minimum of 0
		// or below also triggers the rewrite, and the rewrite overwrites every key listed here.
		if ( config.getInt("default.minimum", -1) <= 0 ) {
			log.warning("[Democracy] Writing config.yml with default values.");
			config.setProperty("basedir", "plugins/Democracy");
			config.setProperty("backend", "file");
			config.setProperty("backends.file.file", "proposals.data");

			config.setProperty("default.secrecy", false);
			config.setProperty("default.duration", "15m");
			config.setProperty("default.minimum", 5);

			config.setProperty("limits.open-proposals", 5);
			config.setProperty("limits.open-proposals-per-player", 1);

			config.setProperty("voting.allow-nominating-self",false);
			config.setProperty("voting.proposing-includes-aye-vote",false);
			config.setProperty("voting.nominating-includes-aye-vote",true);
			config.setProperty("voting.allow-secret-vote",true);
			config.setProperty("voting.allow-public-vote",true);
			config.setProperty("voting.allow-change-vote",false);
			config.setProperty("voting.allow-vetoes",true);
			config.setProperty("voting.accountable-vetoes",true);
			config.setProperty("voting.allow-console-enact-veto",true);
			
			config.save();
		}
		
		PluginManager pm = this.getServer().getPluginManager();

		// Aliases share one executor class, and each executor tells them apart by the command
		// label it receives, for example "veto" versus "enact".
		pm.registerEvent(Event.Type.PLAYER_JOIN, this.playerListener,   Event.Priority.Normal, this);
		this.getCommand( "vote" ).setExecutor( new DemocracyVoteCommand                (this) );
		this.getCommand( "aye"  ).setExecutor( new DemocracyVoteCommand                (this) );
		this.getCommand( "nay"  ).setExecutor( new DemocracyVoteCommand                (this) );
		this.getCommand( "tally").setExecutor( new DemocracyTallyCommand               (this) );
		this.getCommand( "propose" ).setExecutor( new DemocracyProposeCommand          (this) );
		this.getCommand( "nominate").setExecutor( new DemocracyProposeCommand          (this) );
		this.getCommand( "enact"   ).setExecutor( new DemocracyEnactCommand            (this) );
		this.getCommand( "veto"    ).setExecutor( new DemocracyEnactCommand            (this) );
		
		// Building a throwaway issue fills the reserved names before any /propose is checked.
		new DemocracyIssue("-", "-");
		// Loading must come before the count below, which reports the loaded map.
		loadIssues();
		scheduleIssueChecks();
		
		int count = this.issues.size();
		log.info( "[Democracy] Found "+count+" proposals." );
		if ( count > 0 ) {
			log.info( "[Democracy] "+S.plural(count,"This","These")+" may be unopened, open for votes, or ready to tally.");
		}

		PluginDescriptionFile pdfFile = this.getDescription();
		log.info( pdfFile.getName() + " version " + pdfFile.getVersion() + " is enabled!" );
	}
	
	private void scheduleIssueChecks() {
		Runnable task = new Runnable() {
			public void run() {
				checkIssuesDue();
			}
		};
		// delay and period in server ticks
		int first  =  300;
		int period =  300;
		// The first check runs 300 ticks after enabling and then every 300 ticks, about 15 seconds
		// at the normal 20 ticks per second. A sync task runs on the main server thread.
		this.getServer().getScheduler().scheduleSyncRepeatingTask( this, task, first, period );
	}
	
	protected void checkIssuesDue() {
		// With an empty map the method returns at once, so nothing is announced.
		if ( this.issues.isEmpty() ) {
			return;
		}
		for ( DemocracyIssue issue : this.issues.values() ) {
			if ( issue.isDue() ) {
				issue.expire();
				this.announceIssue(issue);
				// Only one due issue is expired per call. With three due issues it takes three
				// scheduled runs (about 45 seconds), unless commands that call this method in
				// between pick up the others.
				break;
			}
		}
	}

	@Override
	public void onDisable(){
		saveIssues();
		PluginDescriptionFile pdfFile = this.getDescription();
		log.info( pdfFile.getName() + " has shut down.");
	}
	
	  
	// Loading and Saving
	
	private void loadIssues() {
		log.info("[Democracy] Loading proposals...");

		// With the default settings this gives "plugins/Democracy" + separator + "proposals.data".
		// If the settings are missing, the fallbacks give "." + separator + "proposals.data".
		String filename = config.getString("basedir", ".") + File.separator + config.getString("backends.file.file","proposals.data");
		
		if ( ! (new File(filename) ).exists() ) {
			log.info("[Democracy] file "+filename+" not found.");
			// When no file exists, the map stays as the empty HashMap created with the field.
			return;
		}
		
		FileInputStream in = null;
		try {
			in = new FileInputStream( filename );
			ObjectInputStream ois = new ObjectInputStream( in );
			Object result = ois.readObject();
			ois.close();
			// If the stored object is not a HashMap, the cast throws, and the catch below resets
			// the map.
			this.issues = (HashMap<String,DemocracyIssue>) result;
			log.info("[Democracy] Load succeeded.");
		} catch ( Exception e ) {
			log.warning("[Democracy] Exception loading proposals: "+e.getClass().getName()+": "+e.getMessage());
			log.warning("[Democracy] Could not read or parse "+filename+"; all proposals voided.");
			// Any read or parse failure discards every proposal. The unreadable file then stays
			// until onDisable's save overwrites it.
			this.issues = new HashMap<String,DemocracyIssue>();
		} finally {
			// Closing the raw stream again covers failures thrown before ois.close was reached.
			try { if ( in != null ) { in.close(); } } catch ( Exception e ) {}
		}
		
	}
	
	private void saveIssues() {
		log.info("[Democracy] Saving proposals...");

		String filename = config.getString("basedir", ".") + File.separator + config.getString("backends.file.file","proposals.data");
		
		int count = this.issues.size();
		if ( (new File(filename) ).exists() ) {
			// Only logs; the file is written whether or not it already exists.
			log.info("[Democracy] Overwriting "+filename+" with "+count+S.plural(count, " proposal."," proposals."));
		}
		
		FileOutputStream out = null;
		try {
			// Opening the stream truncates any existing file. If basedir does not exist, opening
			// throws, and the failure is only logged.
			out = new FileOutputStream( filename );
			ObjectOutputStream oos = new ObjectOutputStream( out );
			oos.writeObject( this.issues );
			oos.flush();
			oos.close();
			log.info("[Democracy] Save succeeded.");
		} catch ( Exception e ) {
			log.warning("[Democracy] Exception saving proposals: "+e.getClass().getName()+": "+e.getMessage());
			log.warning("[Democracy] Could not write "+filename+"; proposals not saved.");
		} finally {
			try { if ( out != null ) { out.close(); } } catch ( Exception e ) {}
		}
		
	}
	
	public void addIssue( DemocracyIssue issue ) {
		this.issues.put( issue.name, issue );
	}
	
	/**
	 * Removing an unknown name does nothing.
	 */
	public void removeIssue( String name ) {
		if ( this.issues.containsKey(name) ) {
			this.issues.remove(name);
		}
	}
	
	/**
	 * A null issue is ignored.
	 */
	public void removeIssue( DemocracyIssue issue ) {
		if ( issue != null ) {
			this.removeIssue( issue.name );
		}
	}

	/**
	 * Returns null for an unknown name; callers must check for it.
	 */
	public DemocracyIssue findIssue( String name ) {
		if ( this.issues.containsKey(name) ) {
			return this.issues.get(name);
		}
		return null;
	}

	
	/**
	 * The three static filters decide membership by the issue's closed, opened or unopened state,
	 * and are shared by every plugin instance.
	 */
	private static Filter<DemocracyIssue> _resolved = new Filter<DemocracyIssue>() {
		public boolean passes( DemocracyIssue issue ) {
			return issue.isClosed();
		}
	};
	public Iterator<DemocracyIssue> getResolvedIssues() {
		return _resolved.filter( this.issues.values().iterator() );
	}
	
	private static Filter<DemocracyIssue> _open = new Filter<DemocracyIssue>() {
		public boolean passes( DemocracyIssue issue ) {
			return issue.isOpened();
		}
	};
	public Iterator<DemocracyIssue> getOpenIssues() {
		return _open.filter( this.issues.values().iterator() );
	}
	
	private static Filter<DemocracyIssue> _unopened = new Filter<DemocracyIssue>() {
		public boolean passes( DemocracyIssue issue ) {
			return issue.isUnopened();
		}
	};
	public Iterator<DemocracyIssue> getUnopenedIssues() {
		return _unopened.filter( this.issues.values().iterator() );
	}
	
	public Iterator<DemocracyIssue> getAllIssues() {
		return this.issues.values().iterator();
	}

	
	
	/**
	 * A closed issue is sent to players holding democracy.vote.tally, and any other issue to
	 * holders of democracy.vote.cast. Because "resolved" picks one branch, each player gets the
	 * message at most once. The message is logged in every case.
	 */
	public void announceIssue( DemocracyIssue issue ) {
		boolean               resolved   = issue.isClosed();
		boolean               accountable = config.getBoolean("voting.accountable-vetoes", true);
		String                message = issue.summarizeStatus( null, accountable );

		for ( Player player : this.getServer().getOnlinePlayers() ) {

			if ( resolved && player.hasPermission( "democracy.vote.tally" ) ) {
				player.sendMessage( ChatColor.GOLD + message );
			}
			
			if ( !resolved && player.hasPermission( "democracy.vote.cast" ) ) {
				player.sendMessage( ChatColor.GOLD + message );
			}
			
		}
		
		log.info( "[Democracy] "+message );

	}
	
	/**
	 * Static, so it reaches the server through the voter. A player holding both permissions still
	 * gets one message.
	 */
	static public void announceVote( DemocracyIssue issue, Player voter, String vote ) {
		String                who     = voter.getDisplayName();
		String                message = who+" voted '"+vote+"' "+"in the '"+issue.name+"' proposal.";

		for ( Player player : voter.getServer().getOnlinePlayers() ) {

			if ( player.hasPermission( "democracy.vote.tally" ) || player.hasPermission( "democracy.vote.cast" ) )  {
				player.sendMessage( ChatColor.GOLD + message );
			}

		}

		log.info( "[Democracy] "+message );

	}
	
	/**
	 * Builds one sentence and rewrites issue.resolution for display: null becomes "unresolved" and
	 * any other value is wrapped in quotes. For example, with resolution "aye", a veto by a
	 * player, and reason "too late", the result is "<display name> has VETOED the 'aye' vote in
	 * the 'x' proposal: too late.".
	 */
	public void announceAction( DemocracyIssue issue, CommandSender sender, boolean enactment, String reason ) {
		boolean accountable = config.getBoolean("voting.accountable-vetoes", true );
		// A non-empty reason gets a ": " prefix. A null or empty one adds nothing to the message.
		if ( reason != null && ! reason.isEmpty() ) {
			reason = ": "+reason;
		} else {
			reason = "";
		}
		
		String verb = "ratified";
		// A null resolution gives "cleared" whether the call enacts or vetoes, so "VETOED" appears
		// only for a resolved issue.
		if ( issue.resolution == null ) {
			verb = "cleared";
		} else if ( ! enactment ) {
			verb = ChatColor.RED+"VETOED"+ChatColor.GOLD;
		}
		if ( issue.resolution == null ) {
			issue.resolution = "unresolved";
		} else {
			issue.resolution = "'"+issue.resolution+"'";
		}
		String message;
		if ( sender == null ) {
			message = "The "+issue.resolution+" vote in the '"+issue.name+"' proposal has been "+verb+reason+".";
		} else {
			if ( sender instanceof Player ) {
				message = ((Player)sender).getDisplayName();
			} else {
				message = sender.getName();
			}
			message = message+" has "+verb+" the "+issue.resolution+" vote in the '"+issue.name+"' proposal"+reason+".";
		}

		// Enactments are always broadcast. With voting.accountable-vetoes off, a veto is only
		// logged.
		if ( enactment || accountable ) {
			for ( Player player : this.getServer().getOnlinePlayers() ) {

				if ( player.hasPermission( "democracy.vote.tally" ) || player.hasPermission( "democracy.vote.cast" ) )  {
					player.sendMessage( ChatColor.GOLD + message );
				}
			}
		}
		
		// stripColor removes the red and gold codes so the log gets plain text.
		log.info( "[Democracy] " + ChatColor.stripColor(message) );

	}
	
	/**
	 * An issue counts as votable for this player exactly when reasonVoteNotAllowed returns null.
	 */
	public Iterator<DemocracyIssue> getVotableIssues( final Player player ) {
		Filter<DemocracyIssue> votable = new Filter<DemocracyIssue>() {
			public boolean passes( DemocracyIssue issue ) {
				if ( issue.reasonVoteNotAllowed( player, null ) == null ) {
					return true;
				}
				return false;
			}
		};
		return votable.filter( this.issues.values().iterator() );
	}
	
	public int countVotableIssues( final Player player ) {
		Filter<DemocracyIssue> votable = new Filter<DemocracyIssue>() {
			public boolean passes( DemocracyIssue issue ) {
				if ( issue.reasonVoteNotAllowed( player, null ) == null ) {
					return true;
				}
				return false;
			}
		};
		return votable.count( this.issues.values().iterator() );
	}
	
	/**
	 * Counts every issue whose proponent equals the player's name, whatever the issue's state.
	 */
	public int countProposedIssues( final Player player ) {
		Filter<DemocracyIssue> proposed = new Filter<DemocracyIssue>() {
			public boolean passes( DemocracyIssue issue ) {
				return issue.proponent.equals( player.getName() );
			}
		};
		return proposed.count( this.issues.values().iterator() );
	}
	
	public int countResolvedIssues() {
		return _resolved.count( this.issues.values().iterator() );
	}
	
	public int countAllIssues() {
		return this.issues.size();
	}

}
