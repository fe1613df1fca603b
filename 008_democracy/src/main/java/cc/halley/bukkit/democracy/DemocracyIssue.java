/*
 * Models one player vote, moving through the numbered states in order: proposed, opened, expired
 * and resolved, with enacted and vetoed ranked above those. castVote checks each ballot through
 * reasonVoteNotAllowed, then keeps votes (player name to choice), tallies (choice to count) and
 * total in step with one another. expire hands off to attemptResolution, which ranks the tallies
 * and sets resolution only for a single leader once total reaches minimum. The summarize methods
 * turn that shared state into chat text, and some of them can move the state forward as they run.
 */
package cc.halley.bukkit.democracy;

import cc.halley.kata.S;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class DemocracyIssue implements Serializable {
	private static final long serialVersionUID = 8033407567007264117L;

	// Type
	public static final int AYE = 0;
	public static final int CHOICE = 1;
	public static final int ROLLCALL = 2;
	public static final int NOMINATION = 3;
	public static final int PLAYERPICK = 4;
	
	// State
	public static final int PROPOSED = 0;
	public static final int OPENED = 1;
	public static final int EXPIRED = 2;
	public static final int RESOLVED = 3;
	public static final int ENACTED = 4;
	public static final int VETOED = 5;
	
	public String name;
	public int type = AYE;
	/**
	 * attemptResolution only sets a resolution when total is at least this value.
	 */
	public int minimum = 1;
	/**
	 * Before open this holds a duration in milliseconds, after open it holds an absolute deadline,
	 * and after expire it holds 0; a negative value means there is no deadline.
	 */
	public long expires = -1;
	/**
	 * When true, a player who has already voted may replace that vote.
	 */
	public boolean swing = false;
	/**
	 * When true, only the voter is told their choice; otherwise the vote is announced.
	 */
	public boolean secret = true;
	
	public String nominee = null;
	
	public String proponent = null;
	public String description = null;
	public String resolution = null;
	public String vetoer = null;
	public String reason = null;
	
	/**
	 * A player keeps at most one entry in votes, so castVote keeps this value equal to
	 * votes.size().
	 */
	private int total = 0;
	private int state = PROPOSED;
	
	private Map<String, String > votes = new HashMap<String, String>();
	private Map<String, Integer> tallies = new HashMap<String, Integer>();
	
	private Set<String> choices = null;
	/**
	 * This is the shared default choice set; setChoices builds a new set rather than editing this
	 * one.
	 */
	private static final Set<String> aye_nay = new HashSet<String>(2);
	private static final Set<String> reserved = new HashSet<String>(15);
	
	public DemocracyIssue(String name, String proponent) {
		// The static sets are filled the first time any issue is built. Adding to a HashSet again
		// has no effect, so building more issues leaves them unchanged.
		if(aye_nay.isEmpty()) {
			aye_nay.add("aye");
			aye_nay.add("nay");
		}
		String bad = "aye,nay,yes,no,veto,vote,tally,propose,list,delete,cancel,help,0";
		for (String each : bad.split(",")) {
			reserved.add(each);
		}
		this.name = name;
		this.proponent = proponent;
		this.choices = aye_nay;
	}
	
	/**
	 * Candidates are trimmed and lowercased to match how votes are normalized, so "  Red " is
	 * stored as "red". Passing null restores aye and nay.
	 */
	public void setChoices(String[] candidates) {
		if(candidates == null) {
			this.choices = aye_nay;
			return;
		}
		this.choices = new HashSet<String>(candidates.length);
		for(String candidate : candidates) {
			this.choices.add(candidate.trim().toLowerCase());
		}
	}
	
	public static boolean isIssueNameReserved(String name) {
		for (String nix : reserved) {
			Democracy.log.info(nix);
		}
		// A null or empty name counts as reserved. The reserved words are lowercase, so lowering
		// the name makes the check ignore case.
		if (name == null || name.isEmpty()) return true;
		return reserved.contains(name.toLowerCase());
	}
	
	public boolean isVoteAllowed(Player player) {
		return player.hasPermission("democracy.vote.vote");
	}
	
	public boolean isUnopened() {
		if (state == PROPOSED) return true;
		return false;
	}
	
	public void open() {
		// Before opening, expires holds the duration in milliseconds; adding the current time
		// turns it into an absolute deadline, so opening twice would shift it again and is
		// refused. A negative expires stays as it is: no deadline.
		if (state >= OPENED) throw new IllegalStateException();
		state = OPENED;
		if (expires >= 0) expires += System.currentTimeMillis();
	}
	
	public boolean isOpened() {
		if (state == OPENED) return true;
		return false;
	}
	
	/**
	 * Unlike isExpired, this only reports a passed deadline and does not change state.
	 */
	public boolean isDue() {
		if (state == OPENED && expires >= 0 && System.currentTimeMillis() >= expires)
			return true;
		return false;
	}
	
	/**
	 * attemptResolution always moves the state on to RESOLVED, so the issue does not stay EXPIRED.
	 * If isExpired has already set EXPIRED, calling this throws.
	 */
	public void expire() {
		if (state >= EXPIRED) throw new IllegalStateException();
		state = EXPIRED;
		expires = 0;
		attemptResolution();
	}

	/**
	 * The state becomes RESOLVED even when resolution stays null. That happens when there are no
	 * tallies, when total is below minimum, or when the top two tie, for example aye 3 against nay
	 * 3.
	 */
	public void attemptResolution() {
		if (state >= RESOLVED) throw new IllegalStateException();
		state = RESOLVED;
		
		List<String> leaders = rankVotersChoices();
		
		if (leaders == null) return;
		
		// Check minimum number of votes
		if (total < minimum) return;
		
		// Simple winner takes all, no run-offs; a tie at the top leaves no resolution
		if (leaders.size() > 1 && tallies.get(leaders.get(0)).equals(tallies.get(leaders.get(1)))) return;
		resolution = leaders.get(0);
	}
	
	/**
	 * Once the deadline passes, this lazily moves an opened issue to EXPIRED, so a plain status
	 * query can change state.
	 */
	public boolean isExpired() {
		if (state < OPENED) return false;
		if (state >= EXPIRED) return true;
		long now = System.currentTimeMillis();
		if(expires >= 0 && (now >= expires)) {
			state = EXPIRED;
		}
		if (state >= EXPIRED) return true;
		return false;
	}
	
	public boolean isClosed() {
		if (state >= EXPIRED) return true;
		return false;
	}
	
	/**
	 * isExpired runs first and may itself move the state to EXPIRED.
	 */
	public boolean needsClosure() {
		if (isExpired() && state != ENACTED && state != VETOED) return true;
		return false;
	}
	
	public String getPlayerVote(Player player) {
		String name = player.getName();
		if (!votes.containsKey(name))
			return null;
		return votes.get(name);
	}
	
	/**
	 * Returns null when the vote may go ahead. Checks run in order: permission, then state, then
	 * an earlier vote, then whether the choice is valid. A null choice passes the last two checks.
	 */
	public String reasonVoteNotAllowed(Player player, String choice) {
		if (!isVoteAllowed(player)) {
			return "You are not allowed to vote on this proposal.";
		}
		if (state != OPENED) {
			String reason = "";
			if(state == PROPOSED) {
				String who = player != null ? player.getName() : "";
				if (who.equalsIgnoreCase(proponent)) {
					reason = " You need to open it.";
				} else {
					reason = " The author needs to open it.";
				}
			}
			if (state == RESOLVED && resolution != null) {
				reason = " The choice of '"+resolution+"' prevailed.";
			}
			if (state == ENACTED) {
				reason += " It was enacted.";
			}
			if (state == VETOED) {
				reason += " It was vetoed.";
			}
			// A resolved issue without a resolution is reported the same way as an expired one.
			if (state == EXPIRED || (state == RESOLVED && resolution == null)) {
				if (type == ROLLCALL) {
					reason += " It expired without enough members.";
				} else {
					reason += " It expired without a winner.";
				}
			}
			return "This proposal is not open for voting." + reason;
		}
		if(choice != null) {
			choice = choice.toLowerCase().trim();
		}
		String who = player.getName();
		// With swing on, an earlier vote falls through, and castVote replaces it.
		if(votes.containsKey(who) && ! swing) { 	
			String prior = votes.get(who);
			if (choice != null && prior.equals(choice)) {
				return "You have already voted '" + prior + "'.";
			}
			if (choice != null && !prior.equals(choice)) {
				return "You cannot change your vote of '" + prior + "'.";
			}
		}
		if (choice != null && ! choices.contains(choice)) {
			return "You can only vote " + S.join(" or ", choices) + ".";
		}
		return null;
	}
	
	public boolean castVote(Player player, String choice) {
		String who = player.getName();
		String reason = reasonVoteNotAllowed(player, choice);
		if (reason != null) {
			player.sendMessage(ChatColor.RED + reason);
			return false;
		}
		if(choice != null) {
			choice = choice.toLowerCase().trim();
		}
		// A replaced vote is taken off its old tally and off total before the new one is added.
		// With aye 2, nay 3 and total 5, switching from aye to nay gives aye 1, nay 4 and total 5.
		// A tally that drops to zero keeps its key.
		if(votes.containsKey(who)) {
			String old = votes.get(who);
			tallies.put(old, tallies.get(old)-1);
			votes.remove(who);
			total--;
		}
		votes.put(who, choice);
		// The first vote for a choice starts its tally from 0.
		int was = tallies.containsKey(choice) ? tallies.get(choice) : 0;
		tallies.put(choice, was+1);
		total++;
		if(secret) {
			player.sendMessage(ChatColor.GREEN + 
					"You voted '" + choice + "' " +
					"in the '" + name + "' proposal.");
		} else {
			Democracy.announceVote(this, player, choice);
		}
		
		return true;
	}

	/**
	 * Returns a new list of choices sorted by tally, highest first, or null when the issue is
	 * unopened or has no tallies. Equal tallies keep the map's iteration order. Callers may remove
	 * entries from the list.
	 */
	private List<String> rankVotersChoices() {
		if (isUnopened()) return null;
		if (tallies.size() == 0) return null;
		
		List<String> rank = new ArrayList<String>(tallies.size());
		rank.addAll(tallies.keySet());
		if (tallies.size() == 1) return rank;
		
		// Sort by tally, highest first
		Collections.sort(rank, new Comparator<String>() {
            public int compare(String left, String right) { 
            	return tallies.get(right).compareTo(tallies.get(left)); 
            };
        });
        
		return rank;
	}
	
	private void summarizeTitle(StringBuilder sb) {
		if (type == NOMINATION) {
			sb.append( "Nomination '" );
		} else {
			sb.append( "Proposal '" );
		}
		sb.append( name );
		sb.append( "' " );
		if (description != null && ! description.isEmpty()) {
			sb.append( "(" );
			sb.append( description );
			sb.append( ") " );
		}
	}

	/**
	 * When accountable is true, the vetoer is named.
	 */
	public String summarizeResolution(boolean accountable) {	
		StringBuilder sb = new StringBuilder();
		summarizeTitle(sb);
		
		if (isUnopened()) {
			sb.append("has not opened for voting.");
			return sb.toString();
		}
		if (isOpened()) {
			sb.append("is open for voting.");
			return sb.toString();
		}
		
		sb.append("has ");
		if (state == VETOED) {
			sb.append("been vetoed");
			if(accountable) {
				sb.append(" by ");
				sb.append(vetoer);
			}
			sb.append(".");
			return sb.toString();
		}
		if (state == EXPIRED && total < minimum) {
			if(type == ROLLCALL) {
				sb.append("expired without enough membership.");
			} else {
				sb.append("expired lacking votes.");
			}
			return sb.toString();
		}
		
		// Only an EXPIRED issue reaches this point, so the call moves it to RESOLVED as a side
		// effect.
		if(resolution == null && state < RESOLVED) {
			attemptResolution();
		}
		
		if(type == AYE || type == NOMINATION) {
			if("aye".equals(resolution)) {
				sb.append("passed");
			} else {
				sb.append("failed");
			}
		} else if(type == ROLLCALL) {
			int count = votes.size();
			sb.append("been joined by ");
			sb.append(count);
			sb.append(S.plural(count, " player", " players"));	
		} else if (resolution != null) {
			sb.append("gone to '");
			sb.append(resolution);
			sb.append("'");
		}
		
		if(state >= EXPIRED && total < minimum) {
			sb.append(" for insufficient votes");
		}
		
		if(resolution != null && type != ROLLCALL) {
			sb.append(" with ");
			int count = tallies.get(resolution);
			sb.append(count);
			sb.append(" out of ");
			sb.append(total);
			sb.append(" votes (");
			// Integer division rounds down, so 3 of 7 votes shows 42%. A resolution implies at
			// least one vote, so total is never 0 here.
			sb.append((100*count)/total);
			sb.append("%)");
		}
		sb.append(".");
		return sb.toString();
	}

	/**
	 * player is a player name; if that player has voted, their choice is shown instead of how to
	 * vote.
	 */
	public String summarizeChoices(String player) {	
		StringBuilder sb = new StringBuilder();
		summarizeTitle(sb);
		
		if (player != null && votes.containsKey(player)) {
			sb.append("received your vote of '");
			sb.append(votes.get(player));
			sb.append("'");
		} else {
			sb.append("takes ");
			if (type == AYE || type == NOMINATION || type == ROLLCALL) {
				sb.append("vote /aye ");
				sb.append(name);
				sb.append(" or /nay ");
				sb.append(name);
			} else if (type == CHOICE) {
				sb.append("/vote ");
				sb.append(name);
				sb.append(" ");
				String sep = "";
				for (String each : choices) {
					sb.append(sep);
					sep = " or ";
					sb.append(each);
				}
			} else {
				sb.append("prayer");
			}
		}
		sb.append(".");
		return sb.toString();
	}
	
	public String summarizeStatus(String who, boolean accountable) {
		if (isUnopened()) {
			return summarizeUnopened();
		}
		if (isClosed()) {
			return summarizeResolution(accountable);
		}
		
		// When there is no deadline or less than 15 seconds remain, no time is shown.
		long remains = expires - System.currentTimeMillis();
		String remaining = "";
		if(remains >= 15 * 1000) {
			remaining = " Now " + summarizeDuration(remains) + " remaining.";
		}
		
		return summarizeChoices(who) + remaining;
	}
	
	public String summarizeUnopened() {
		StringBuilder sb = new StringBuilder();
		summarizeTitle(sb);
		sb.append("is not yet open; to allow votes, /");
		if (type == NOMINATION) {
			sb.append("nominate ");
		} else {
			sb.append("propose ");
		}
		sb.append(name);
		sb.append(" -open");
		return sb.toString();
	}
	
	/**
	 * expires is shown as a duration, which matches its meaning only before the issue is opened.
	 */
	public String summarizeOptions() {	
		StringBuilder sb = new StringBuilder();
		summarizeTitle(sb);
		
		sb.append( secret ? "is secret," : "is public,");
		sb.append( " will run for ");
		sb.append( summarizeDuration(expires));
		sb.append( ", and needs at least " );
		sb.append( minimum );
		sb.append( S.plural(minimum, " vote", " votes") );
		sb.append( "." );
		return sb.toString();
	}
	
	public String summarizeTally() {
		StringBuilder sb = new StringBuilder();
		summarizeTitle(sb);
		
		sb.append( "has " );
		int count = votes.size();
		if (type == ROLLCALL) {
			sb.append("been joined by ");
			sb.append(count);
			sb.append(S.plural(count, " player.", " players."));
			return sb.toString();
		}
		
		sb.append( count );
		sb.append( S.plural(count, " vote. ", " votes. "));
		
		List<String> leaders = rankVotersChoices();
		if (leaders == null && ! isExpired() ) {
			sb.append("It's no contest.");
		} else if (leaders != null) {
			if (leaders.size() == 1) {
				sb.append("Choice '");
				sb.append(leaders.get(0));
				if (isExpired()) {
					sb.append("' swept.");
				} else {
					sb.append("' is sweeping.");
				}
			} else {
				// Trailing choices below the top tally are removed. With a 4, b 4 and c 2, the
				// list becomes a and b, which is a tie. The first entry always equals highest, so
				// the loop stops there.
				int highest = tallies.get(leaders.get(0));
				// Prune out choices below the highest tally
				while(tallies.get(leaders.get(leaders.size()-1)) < highest) {
					leaders.remove(leaders.size()-1);
				}
				if (leaders.size() == 1) {
					String only = leaders.get(0);
					count = tallies.get(only);
					sb.append("Choice '");
					sb.append(only);
					if (isExpired() && total < minimum) {
						sb.append("' would have won but had ");
					} else if (isExpired()) {
						sb.append("' won with ");
					} else {
						sb.append("' is winning with ");
					}
					sb.append(count);
					sb.append(S.plural(count, " vote.", " votes."));
				} else {
					// Tie
					sb.append( "Choices '" );
					sb.append( S.join("' and '", leaders) );
					if (isExpired()) {
						sb.append( "' tied with ");
					} else {
						sb.append( "' are tied with ");
					}
					sb.append(highest);
					sb.append(S.plural(highest, " vote each.", " votes each."));
				}
			}
		}
		// With minimum 5 and total 3, the text reads "It needs 2 more votes."
		if(total < minimum) {
			// Add shortfall note
			int need = minimum - total;
			if(isExpired()) {
				sb.append(" It needed ");
			} else {
				sb.append(" It needs ");
			}
			sb.append(need);
			sb.append(" more ");
			sb.append(S.plural(need, "vote.", "votes."));
		}
		return sb.toString();
	}

	/**
	 * amount is in milliseconds, and at most two units are shown, largest first. For 90061000 ms,
	 * 90061 seconds gives "1 day, 1 hour", and the minute and second are dropped. An amount under
	 * one second, or a negative one such as expires of -1, gives "now".
	 */
	public String summarizeDuration(long amount) {
		long	time = amount,
				n;
		long	phrases = 2; // limit: number of units or phrases to use
				
		time /= 1000; // Start in seconds
		StringBuilder sb = new StringBuilder();
		
		n = time / (24 * 60 * 60);
		if (n > 0) {
			sb.append(n);
			sb.append(S.plural((int)n, " day", " days"));
			time -= n * 24 * 60 * 60;
			if(0 >= --phrases) {
				return sb.toString();
			}
			if(time > 0) sb.append(", ");
		}
		
		n = time / (60 * 60);
		if (n > 0) {
			sb.append(n);
			sb.append(S.plural((int)n, " hour", " hours"));
			time -= n * 60 * 60;
			if(0 >= --phrases) {
				return sb.toString();
			}
			if(time > 0) sb.append(", ");
		}
		
		n = time / 60;
		if (n > 0) {
			sb.append(n);
			sb.append(S.plural((int)n, " minute", " minutes"));
			time -= n * 60;
			if(0 >= --phrases) {
				return sb.toString();
			}
			if(time > 0) sb.append(", ");
		}
		
		if(time > 0) {
			n = time;
			sb.append(n);
			sb.append(S.plural((int)n, " second", " seconds"));
		}
		if(sb.length() == 0) {
			sb.append("now");
		}
		return sb.toString();
	}
}
