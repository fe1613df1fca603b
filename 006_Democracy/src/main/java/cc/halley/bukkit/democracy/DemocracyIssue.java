/*
 * Holds one proposal put to a vote on a Bukkit server: its settings, its lifecycle state and the
 * votes cast so far, and turns them into chat messages. The state moves forward through the
 * numbered constants: open() first, then expire(), which calls attemptResolution(). Most checks
 * compare states with < or >=, so the numeric order of those constants matters. castVote asks
 * reasonVoteNotAllowed first, then keeps votes, tallies and total in step. rankVotersChoices sorts
 * the tallies for both the resolution and summarizeTally. The summarize methods mostly read state,
 * but summarizeResolution may resolve the issue and any call to isExpired may rewrite the state.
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

public class DemocracyIssue implements Serializable
{
    private static final long serialVersionUID = 8033407567007264117L;
    
    /**
     * Issue kinds, read by the summarize methods to choose wording; ROLLCALL issues report the
     * number of voters instead of a winning choice.
     */
    public static final int AYE = 0;
    public static final int CHOICE = 1;
    public static final int ROLLCALL = 2;
    public static final int NOMINATION = 3;
    /**
     * Lifecycle states in order; open, expire and attemptResolution each throw when the state is
     * already at or past their target, so each can succeed at most once.
     */
    public static final int PROPOSED=0;
    public static final int OPENED=1;
    public static final int EXPIRED=2;
    public static final int RESOLVED=3;
    public static final int ENACTED=4;
    public static final int VETOED=5;
    
    public String name;
    public int type = AYE;
    /**
     * attemptResolution names no winner while total is below this, and summarizeTally reports how
     * many more votes are still needed.
     */
    public int minimum=1;
    /**
     * A duration in milliseconds before open() and an absolute deadline after it; any negative
     * value means no deadline.
     */
    public long expires=-1;
    /**
     * When true, a voter who already voted may vote again, and castVote moves their count to the
     * new choice.
     */
    public boolean swing=false;
    /**
     * Secret votes are confirmed only to the voter; otherwise castVote passes the vote to
     * Democracy.announceVote.
     */
    public boolean secret=true;
    public String nominee=null;
    public String proponent=null;
    public String description = null;
    public String resolution=null;
    public String vetoer=null;
    public String reason=null;
    
    /**
     * Number of current votes; castVote raises and lowers it together with votes, so it matches
     * votes.size().
     */
    private int total=0;
    private int state=PROPOSED;
    /**
     * Player name to that player's current choice, at most one entry per name.
     */
    private Map<String,String> votes=new HashMap<String,String>();
    /**
     * Choice to vote count; when a vote moves, the old choice is decremented but never removed, so
     * entries can sit at 0 and still take part in ranking.
     */
    private Map<String,Integer> tallies=new HashMap<String,Integer>();
    /**
     * Points at the shared aye_nay set until setChoices gives this issue its own set.
     */
    private Set<String> choices=null;
    
    /**
     * Static, so every issue shares them; the constructor fills them, and refilling does nothing
     * because they are sets.
     */
    private static final Set<String> aye_nay = new HashSet<String>(2);
    private static final Set<String> reserved = new HashSet<String>(15);
    
    public DemocracyIssue(String name,String proponent) {
        if (aye_nay.isEmpty()) { aye_nay.add("aye"); aye_nay.add("nay"); }
        String bad = "aye,nay,yes,no,veto,vote,tally,propose,list,delete,cancel,help,0";
        for(String each:bad.split(",")) {
            reserved.add(each);
        }
        this.name=name;
        this.proponent=proponent;
        this.choices=aye_nay;
    }

    /**
     * Replaces the default aye/nay set; entries are trimmed and lowercased to match how castVote
     * normalises a choice. Duplicates after normalising collapse into one. A null array restores
     * the aye/nay set.
     */
    public void setChoices(String[] candidates) {
        if (candidates==null) { this.choices=aye_nay; return; }
        this.choices=new HashSet<String>(candidates.length);
        for(String candidate:candidates)
            choices.add(candidate.trim().toLowerCase());
    }

    /**
     * Checks against the reserved set, which is filled only by the constructor, so this depends on
     * at least one issue having been built; null counts as reserved, and case is ignored.
     */
    public static boolean isIssueNameReserved(String name) {
        if (name==null) { return true; }
        return reserved.contains(name.toLowerCase());
    }

    public boolean isVoteAllowed(Player player) {
        return(player.hasPermission("democracy.vote.cast"));
    }
    
    public boolean isUnopened() {
    	if (state==PROPOSED) { return true; };
    	return false;
    }
    
    /**
     * Until open() runs, expires is a duration in milliseconds (-1 by default); afterwards it is
     * an absolute time. For example, 3600000 opened at time T becomes T+3600000, while -1 stays
     * -1, no deadline.
     */
    public void open() {
    	// Only a PROPOSED issue can be opened; a second call throws IllegalStateException.
    	if(state>=OPENED) { throw (new IllegalStateException()); }
    	state=OPENED;
        // expires holds the duration until opened; turn it into a deadline
        if(this.expires>=0) { this.expires+=System.currentTimeMillis(); }
	}
    
    public boolean isOpened() {
    	if (state==OPENED) { return true; }
        return false;
    }

    /**
     * True once an OPENED issue is past its deadline; with no deadline (negative expires) it never
     * comes due.
     */
    public boolean isDue() {
    	if(state != OPENED) { return false; }
        long now=System.currentTimeMillis();
        if(expires<0 || now<expires) {return false;}
        return true;
    }

    public void expire() {
    	// Throws if already EXPIRED or later; because attemptResolution then moves the state on to
    	// RESOLVED, the issue does not stay EXPIRED after this call.
    	if(state>=EXPIRED) { throw (new IllegalStateException()); }
    	state=EXPIRED;
    	// A zero deadline counts as passed, so later isExpired calls find it due at once.
    	expires=0;
    	attemptResolution();
    }
    
    /**
     * Marks the issue RESOLVED even when no winner is found, so this can run only once. A
     * resolution is set only when at least minimum votes were cast and the top choice has more
     * votes than the next one.
     */
    public void attemptResolution() {
    	if(state>=RESOLVED) { throw (new IllegalStateException()); }
    	state=RESOLVED;
    	List<String> leaders=rankVotersChoices();
    	// No ranking means the issue was never opened or got no votes, so it resolves with no
    	// winner.
    	if(leaders==null) { return; }
    	if (total<minimum) { return; }
    	// Integer values are compared with equals, not ==, because they are boxed. For example,
    	// tallies aye 3, nay 2 resolve to aye, while aye 2, nay 2 leave resolution null.
    	if (leaders.size()==1 || !tallies.get(leaders.get(0)).equals(tallies.get(leaders.get(1)))) {
    		resolution=leaders.get(0);
    		return;
    	}
    }
        
    public boolean isExpired() {
    	if(state<EXPIRED) {return false;}
        long now=System.currentTimeMillis();
        // For any state from EXPIRED on, a set deadline that has passed rewrites the state to
        // EXPIRED, including RESOLVED, ENACTED or VETOED.
        if(expires>=0 && now>=expires) {
        	state=EXPIRED;
        }
        if(state==EXPIRED) {return true;}
        return false;
    }

    public boolean isClosed() {
    	if (state>=EXPIRED) { return true; }
        return false;
    }

    public boolean needsClosure() {
        // isExpired runs first and may reset the state, so the ENACTED and VETOED checks see the
        // state after that reset.
        if (isExpired() && state != ENACTED && state != VETOED) { return true; }
        return false;
    }

    public String getPlayerVote(Player player) {
    	String name=player.getName();
    	if(!votes.containsKey(name)) { return null; }
        return votes.get(name);
    }
        
    /**
     * Returns null when the vote may go ahead, otherwise the message to show. Checks run in order:
     * permission, open state, an earlier vote unless swing is set, and membership in the choice
     * set. A null choice skips every choice check.
     */
    public String reasonVoteNotAllowed(Player player,String choice) {
        if (!this.isVoteAllowed(player)) { return("You are not allowed to vote on this proposal."); }
        if (this.state!=OPENED) {
            String reason="";
            if (this.state==RESOLVED && this.resolution!=null) { reason=" The choice of '" + this.resolution + "' prevailed."; }
            if (this.state==ENACTED) { reason+=" It was enacted."; }
            if (this.state==VETOED) { reason+=" It was vetoer."; }
            if (this.state==EXPIRED || (this.state==RESOLVED && this.resolution==null)) { reason+=" It expired without a winner."; }
        	return("This proposal is not open for voting."+reason);
        }
        // Normalised the same way as castVote and setChoices, so "  AYE " matches "aye".
        if (choice!=null) { choice=choice.toLowerCase().trim(); }
        String who=player.getName();
        // With swing set, an earlier vote is no obstacle, including a repeat of the same choice.
        if (votes.containsKey(who) && !this.swing) {
            String prior_vote=votes.get(who);
            if(choice!=null && prior_vote.equals(choice)) {
                return("You have already voted '"+prior_vote+"'.");
            } else if (choice!=null) {
                return("You cannot change your vote of '" + prior_vote+"'.");
            }
        }
        if (choice!=null && !choices.contains(choice)) {
            return("You can only vote "+S.join(" or ",choices)+".");
        }
        return(null);
    }
    
    public boolean castVote(Player player,String choice) {
        String who=player.getName();
        String reason=this.reasonVoteNotAllowed(player,choice);
        if(reason!=null) {
            player.sendMessage(ChatColor.RED+reason);
            return(false);
        }
        if (choice!=null) { choice=choice.toLowerCase().trim(); }

        // An earlier vote is withdrawn first, so total stays one per voter; the old tally drops
        // but its key stays, so it can reach 0.
        if (votes.containsKey(who)) {
            String old=votes.get(who);
            tallies.put(old,tallies.get(old)-1);
            votes.remove(who);
            total--;
        }
        votes.put(who,choice);
        // The first vote for a choice starts its tally from 0.
        int was=( tallies.containsKey(choice) ? tallies.get(choice) : 0 );
        tallies.put(choice,was+1);
        total++;
        
        if (this.secret) {
            player.sendMessage(ChatColor.GREEN+"You voted '"+choice+"' in the '"+this.name+"' proposal.");
        } else {
            Democracy.announceVote(this,player,choice);
        }
        return(true);
    }
    
    /**
     * Returns null before opening or when no votes exist; a single choice is returned as is,
     * otherwise all tallied choices are sorted by count, highest first. Ties keep the HashMap's
     * iteration order, so which tied choice comes first is not fixed.
     */
    private List<String> rankVotersChoices() {
    	if(isUnopened()) { return null; }
        if (tallies.size()==0) { return (null); }
        List<String> ranking=new ArrayList<String>(tallies.size());
        ranking.addAll(tallies.keySet());
        if(tallies.size()==1) { return(ranking); }
        // highest tally first
        Collections.sort(ranking, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				// Comparing o2 to o1 reverses the natural order, giving descending counts.
				return tallies.get(o2).compareTo(tallies.get(o1));
			}
		});
        return(ranking);
    }

    public String summarizeResolution(boolean accountable) {
        StringBuilder sb=new StringBuilder();
        sb.append("Proposal '").append(this.name);
        if (this.isUnopened()) { sb.append("' has not opened for voting."); return(sb.toString()); }
        if (this.isOpened()) { sb.append("' is open for voting."); return(sb.toString()); }
        sb.append("' has ");
        if(this.state==VETOED) { sb.append("been vetoed"); if(accountable){sb.append(" by ").append(this.vetoer);}; sb.append("."); return(sb.toString()); }
        // Reached only in the EXPIRED state; a RESOLVED issue short of votes falls through and
        // reports failed or no result.
        if(this.state==EXPIRED && this.total<this.minimum) { sb.append("expired lacking votes."); return(sb.toString()); }
        // May resolve the issue here, so asking for a summary can change the state.
        if(this.resolution==null && this.state<RESOLVED) { this.attemptResolution(); }
        
        if (this.type==AYE) {
            if("aye".equals(this.resolution)) { sb.append("passed"); } else { sb.append("failed"); }
        } else if (this.type==ROLLCALL) {
            int count=this.votes.size();
            sb.append("been joined by ").append(count).append(S.plural(count," player"," players"));
        } else if(this.resolution!=null) {
            sb.append("gone to '").append(this.resolution).append("'");
        }
        if(this.resolution!=null && this.type!=ROLLCALL) {
            sb.append(" with ");
            int count=this.tallies.get(this.resolution);
            // Integer division truncates: 2 of 3 votes shows 66%. A resolution exists only if a
            // vote was tallied, so total is at least 1 here.
            sb.append(count).append(" out of ").append(this.total).append(" votes (").append(100*count/this.total).append("%)");
        }
        sb.append(".");
        return(sb.toString());
    }
    
    /**
     * player is a name looked up in votes; a voter sees their own choice, others see how to vote,
     * and types other than AYE and CHOICE get fixed text.
     */
    public String summarizeChoices(String player) {
        StringBuilder sb=new StringBuilder();
        sb.append("Proposal '").append(this.name);
        if (player!=null && votes.containsKey(player)) {
            sb.append("' received your vote of '").append(votes.get(player)).append("'");
        } else {
            sb.append("' takes ");
            if (this.type==AYE) {
                sb.append("vote /aye ").append(this.name).append(" or /nay ").append(this.name);
            } else if (this.type==CHOICE) {
                sb.append("/vote ").append(this.name).append(" ");
                String sep="";
                for(String each:this.choices) { sb.append(sep); sep=" or "; sb.append(each); }
            } else {
                sb.append("prayer");
            }
        }
        sb.append(".");
        return(sb.toString());
    }

    public String summarizeStatus(String who,boolean accountable) {
        if (this.isUnopened()) { return(summarizeUnopened()); }
        if (this.isClosed()) { return(this.summarizeResolution(accountable)); }
        long remains=this.expires-System.currentTimeMillis();
        String remaining="";
        // Under 15 seconds left, or no deadline (a negative difference), the remaining-time text
        // is left out.
        if (remains>=15000) {
            remaining=" Now "+summarizeDuration(remains)+" remaining.";
        }
        return(summarizeChoices(who)+remaining);
    }
    
    public String summarizeUnopened() {
    	StringBuilder sb=new StringBuilder();
        sb.append("Proposal '").append(this.name).append("' pending; to allow votes, /propose ").append(this.name).append(" -open");
        return(sb.toString());
	}
    
    public String summarizeOptions() {
        StringBuilder sb=new StringBuilder();
        sb.append("Proposal '").append(this.name);
        sb.append("' is ").append( this.secret ? "secret, " : "public, " );
        // Reads expires as a duration, which holds only before open(); the default -1 prints
        // "now".
        sb.append("will run for ").append(summarizeDuration(this.expires));
        sb.append(", and needs at least ").append(this.minimum).append(S.plural(this.minimum," vote"," votes"));
        sb.append(".");
        return(sb.toString());
    }
    
    public String summarizeTally() {
        StringBuilder sb=new StringBuilder();
        sb.append("Proposal '").append(this.name).append("' has ");
        
        int count=this.votes.size();
        if(this.type==ROLLCALL) {
        	sb.append("been joined by ").append(count).append(S.plural(count," player."," players."));
        	return(sb.toString());
        }
        sb.append(count).append(S.plural(count," vote. "," votes. "));
        
        // May list choices whose tally has dropped to 0 after votes moved.
        List<String> leaders=rankVotersChoices();
        if(leaders==null) {
            sb.append("It's no contest.");
        } else if (leaders.size()==1) {
            sb.append("Choice '").append(leaders.get(0));
            
        	if(this.isExpired()) {
        		sb.append("' swept.");
        	} else {
        		sb.append("' is sweeping.");
        	}
        } else {
        	int highest=this.tallies.get(leaders.get(0));
            // drop everyone below the top tally, leaving only the leaders
            while(this.tallies.get(leaders.get(leaders.size()-1))<highest) { leaders.remove(leaders.size()-1); }
            if(leaders.size()==1) {
                String only=leaders.get(0);
                count=this.tallies.get(only);
                sb.append("Choice '").append(only);
                if(this.isExpired() && this.total<this.minimum) {
                    sb.append("' would have won but had ");
                } else if (this.isExpired()) {
                    sb.append("' won with ");
                } else {
                    sb.append("' is winning with ");
                }
                sb.append(count).append(S.plural(count," vote.", " votes."));
            } else {
                sb.append("Choices '").append(S.join("' and '",leaders));
            	if(this.isExpired()) {
            		sb.append("' tied with ");
            	} else {
            		sb.append("' are tied with ");
            	}
            	sb.append(highest);
            	sb.append(S.plural(highest," vote each."," votes each."));
            }
        }
        if (this.total<this.minimum) {
            // For example, minimum 5 with 3 votes cast gives "needs 2 more votes".
            int need=this.minimum-this.total;
        	if(this.isExpired()) {
        		sb.append(" It needed ");
        	} else {
        		sb.append(" It needs ");
        	}
            sb.append(need).append(" more ").append(S.plural(need,"vote.","votes."));
        }
        return(sb.toString());
    }

    /**
     * Turns milliseconds into at most two of the largest non-zero units from days to minutes, with
     * seconds shown only if fewer than two units were used. For example, 90061000 ms is 90061 s: 1
     * day leaves 3661 s, 1 hour uses the second unit, giving "1 day, 1 hour".
     */
    public String summarizeDuration(long amount) {
        long time=amount;
        // at most this many units are shown
        long count = 2;

        // Truncates to whole seconds; anything under one second, or -1, becomes 0.
        time /= 1000;
        StringBuilder sb = new StringBuilder();
        long n=0;
        n=time/(24*60*60);
        if (n>0) {
            sb.append(n).append(S.plural((int)n, " day", " days"));
            time-=(n*24*60*60);
            count--;
            if(count<=0) { return(sb.toString()); }
            if (time>0) { sb.append(", "); }
        }

        n = time / (60*60);
        if(n>0){
            sb.append(n).append(S.plural((int)n, " hour", " hours"));
            time -= (n * 60*60);
            count--;
            if(count<=0) { return(sb.toString()); }
            if (time>0) { sb.append(", "); }
        }

        n = time / (60);
        if(n>0){
            sb.append(n).append(S.plural((int)n, " minute", " minutes"));
            time -= (n * 60);
            count--;
            if(count<=0) { return(sb.toString()); }
            if (time>0) { sb.append(", "); }
        }

        if (time > 0) {
            n=time;
            sb.append(n).append(S.plural((int)n, " second", " seconds"));
        }

        // Nothing was appended when the amount was under one second, zero or negative.
        if (sb.length() == 0) { sb.append("now"); }
        return (sb.toString());
    }
}
