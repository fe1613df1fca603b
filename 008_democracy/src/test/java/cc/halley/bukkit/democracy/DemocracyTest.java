/*
 * Drives the Democracy plugin through an in-memory server by passing command lines to
 * console.execute, then checks what each player was told, what the plugin logged and which issues
 * it holds. Chat is read through heard, which empties a player's message list, and log text
 * through a handler on the "Minecraft" logger that stays attached for one test. Each test starts
 * with no config or proposals file and a fresh server from restart. due backdates an issue so that
 * a later tick lets the plugin's timed check resolve it.
 */
package cc.halley.bukkit.democracy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.craftbukkit.Main;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the new-API build in the stand-in server. Players: alice may vote, tally and propose; bob
 * may vote and tally; carol may do nothing.
 */
public class DemocracyTest {
	/**
	 * Both paths are relative to the working directory; start deletes them so each test sees a
	 * first start with default settings and no saved proposals.
	 */
	private static final File CONFIG = new File("plugins/Democracy/config.yml");
	private static final File DATA = new File("proposals.data");
	/**
	 * Holds the message text of every record published to the "Minecraft" logger while the handler
	 * is attached; flush and close have nothing to do because nothing is buffered.
	 */
	private final List<String> logged = new ArrayList<String>();
	private final Handler handler = new Handler() {
		public void publish(LogRecord record) {
			logged.add(record.getMessage());
		}

		public void flush() {
		}

		public void close() {
		}
	};
	private Server server;
	private Main console;
	private Democracy democracy;

	@BeforeEach
	public void start() throws Exception {
		// The files are deleted before restart because the plugin reads them when it is enabled,
		// and the handler is added first so messages logged during enabling are caught too.
		CONFIG.delete();
		DATA.delete();
		Logger.getLogger("Minecraft").addHandler(handler);
		restart();
	}

	@AfterEach
	public void stop() {
		// The named logger outlives this test instance, so the handler is taken off to keep later
		// tests from feeding this list.
		Logger.getLogger("Minecraft").removeHandler(handler);
	}

	private void restart() throws Exception {
		// The old plugins are disabled before their server is dropped, which also cancels their
		// scheduled tasks; proposals written out by then are what the new instance loads.
		if (server != null) {
			server.disablePlugins();
		}
		server = new Server();
		console = new Main(server);
		democracy = (Democracy) server.loadPlugin(getClass().getClassLoader());
		console.execute("join alice democracy.vote.vote democracy.vote.tally democracy.admin.propose",
				"join bob democracy.vote.vote democracy.vote.tally", "join carol");
	}

	/** The messages a player got since the last call, without colours, one a line. */
	private String heard(String name) {
		// getPlayer returns null for a name that is not online, so call this only for joined
		// players.
		Player player = server.getPlayer(name);
		StringBuilder sb = new StringBuilder();
		for (String message : player.getMessages()) {
			sb.append(ChatColor.stripColor(message)).append('\n');
		}
		// Clearing makes each call return only what arrived since the previous call; the first
		// call also returns anything sent on joining.
		player.getMessages().clear();
		return sb.toString();
	}

	/** Makes an open proposal due now. */
	private void due(String name) {
		// findIssue gives null once an issue is gone, so the name must be a current proposal;
		// being 1 ms overdue only makes it due, and it resolves when a later tick runs the timed
		// check.
		democracy.findIssue(name).expires = System.currentTimeMillis() - 1;
	}

	@Test
	public void firstStartWritesTheDefaults() throws Exception {
		// The default section is matched as the plugin writes it, so indentation and key order
		// matter.
		String written = new String(Files.readAllBytes(CONFIG.toPath()));
		assertTrue(written.contains("default:\n  minimum: 5\n  secrecy: false\n  duration: 15m\n"), written);
		assertTrue(written.contains("allow-console-enact-veto: true"), written);
	}

	@Test
	public void proposeCreatesChangesOpensCancelsAndRefuses() throws Exception {
		// Every one of these lines is refused, so no issue exists afterwards: 'vote' is a reserved
		// name, -open needs a name, and non-numeric -minimum and -duration values are rejected.
		console.execute("alice /propose help", "alice /propose vote", "alice /propose -open", "alice /propose x -minimum abc",
				"alice /propose x -duration soon");
		String said = heard("alice");
		assertTrue(said.startsWith("usage: /propose [page]: show pending issues\n"), said);
		assertTrue(said.contains("Cannot use 'vote' as a proposal name.\n/propose [page]"), said);
		assertTrue(said.contains("Proposals must be given a name first.\n"), said);
		assertTrue(said.endsWith("Minimum was not a number.\nDuration was not understood. Examples:  120 (seconds) "
				+ "or 45m (minutes) or 2h (hours) or 4d (days).\n"), said);
		assertEquals(0, democracy.countAllIssues());

		// While 'flavor' exists alice's second proposal is refused and bob cannot open hers; the
		// listing fits on one page, so page 2 is empty.
		console.execute("alice /propose flavor -choices Vanilla,chocolate -secret -minimum 2 -duration 2h Best flavor",
				"alice /propose other", "bob /propose flavor -open", "alice /propose", "alice /propose 2");
		said = heard("alice");
		assertTrue(said.contains("Proposal 'flavor' (Best flavor) is secret, will run for 2 hours, and needs at least 2 votes."), said);
		assertTrue(said.contains("Wait for some proposals to clear out.\nYour pending proposals, page 1 of 1\n"
				+ "Proposal 'flavor' (Best flavor) is not yet open; to allow votes, /propose flavor -open\n"
				+ "You have no more proposals to review.\n"), said);
		assertTrue(heard("bob").startsWith("alice already made that proposal."));
		console.execute("alice /propose flavor -cancel");
		assertNull(democracy.findIssue("flavor"));

		// Once opened, a proposal can no longer be cancelled, and opening announces it to bob, who
		// may vote, but not to carol.
		console.execute("alice /propose flavor -choices Vanilla,chocolate -open", "alice /propose flavor -cancel");
		said = heard("alice");
		assertTrue(said.contains("Proposal 'flavor' takes /vote flavor "), said);
		assertTrue(said.endsWith("That proposal is already open for voting.\n/propose [page] or /propose <issue> [-options] [description]\n"), said);
		assertTrue(heard("bob").startsWith("Proposal 'flavor' takes /vote flavor "));
		assertEquals("", heard("carol"));
	}

	@Test
	public void nominationsAreAyeOrNayWithTheNominatorsAye() throws Exception {
		// Explicit choices are refused for nominations, and opening one makes the nominator's aye
		// its first vote.
		console.execute("alice /nominate bob -choices x,y", "alice /nominate bob -open", "alice /nominate help");
		String said = heard("alice");
		assertTrue(said.startsWith("Nominations must be aye/nay choices.\nYou've proposed a new issue to vote.\n"
				+ "Nomination 'bob' takes vote /aye bob or /nay bob."), said);
		assertTrue(said.contains("You voted 'aye' in the 'bob' proposal.\nusage: /nominate <player>"), said);
	}

	@Test
	public void votesAreConfirmedOrAnnouncedOnceEach() throws Exception {
		// bob votes aye on a secret proposal, then tries nay and aye again; both are refused and
		// only bob is told of his vote.
		console.execute("bob /vote", "alice /propose secret -secret -open", "bob /vote", "bob /vote secret", "bob /aye secret",
				"bob /nay secret", "bob /aye secret", "bob /vote secret", "bob /vote nothere aye", "bob /aye",
				"carol /aye secret", "/aye secret", "bob /vote help");
		// The remaining time is measured while the test runs, so the replace turns a reading such
		// as 'Now 14 minutes, 57 seconds' into 'Now 15 minutes'; an exact 15 minutes needs no
		// change, but a delay of ten seconds or more no longer matches.
		assertEquals("There are no proposals open for your vote.\n"
				+ "Proposal 'secret' takes vote /aye secret or /nay secret. Now 15 minutes remaining.\n"
				+ "Proposal 'secret' takes vote /aye secret or /nay secret. Now 15 minutes remaining.\n"
				+ "Proposal 'secret' takes vote /aye secret or /nay secret.\n"
				+ "You voted 'aye' in the 'secret' proposal.\n"
				+ "You cannot change your vote of 'aye'.\n"
				+ "You have already voted 'aye'.\n"
				+ "Proposal 'secret' received your vote of 'aye'.\n"
				+ "Cannot find that proposal to vote on.\n"
				+ "/aye <issue>\n"
				+ "usage: /vote: show proposals open for your vote\n"
				+ "usage: /vote <issue>: show how to vote on a proposal\n"
				+ "usage: /vote <issue> <choice>: cast your vote\n"
				+ "usage: /aye <issue> or /nay <issue>: vote aye or nay\n",
				heard("bob").replaceAll("Now 14 minutes, 5. seconds", "Now 15 minutes"));
		assertEquals("You are not allowed to vote on this proposal.\n", heard("carol"));
		assertTrue(heard("alice").contains("Votes will not be announced."));

		// On a public proposal an invalid choice is refused and each vote is announced to every
		// voter; 'Aye' is accepted and reported as 'aye'.
		console.execute("bob /propose open -public -open", "alice /vote open maybe", "alice /nay open");
		assertTrue(heard("alice").endsWith("You can only vote aye or nay.\nalice voted 'nay' in the 'open' proposal.\n"));
		assertTrue(heard("bob").endsWith("alice voted 'nay' in the 'open' proposal.\n"));
		console.execute("bob /vote open Aye");
		assertTrue(heard("bob").endsWith("bob voted 'aye' in the 'open' proposal.\n"));
	}

	@Test
	public void tallyListsClosedProposalsAndShowsVotes() throws Exception {
		// roads needs only one vote, so bob's aye is enough for it to pass once due.
		console.execute("bob /tally", "alice /propose roads -minimum 1 -secret -open", "bob /aye roads", "bob /tally roads", "bob /tally nothere");
		due("roads");
		console.execute("tick 600", "/tally", "/tally help");
		// The regex keeps the first line and drops the open announcement right after it, whose
		// remaining time varies; after tick 600 resolves roads the result reaches both bob and the
		// log.
		assertEquals("There are no closed proposals to tally.\n"
				+ "You voted 'aye' in the 'roads' proposal.\n"
				+ "Proposal 'roads' has 1 vote. Choice 'aye' is sweeping.\n"
				+ "Cannot find that proposal to tally.\n"
				+ "Proposal 'roads' has passed with 1 out of 1 votes (100%).\n", heard("bob").replaceAll("(?s)^(.*?\n)Proposal 'roads' takes.*?\n", "$1"));
		assertTrue(logged.contains("[Democracy] Proposal 'roads' has passed with 1 out of 1 votes (100%)."));
	}

	@Test
	public void enactWaitsForExpiryAndVetoesFollowTheSettings() throws Exception {
		// roads gets one aye and one nay against a minimum of 2, park two ayes and a nay against a
		// minimum of 3; bob's early enact is refused while time remains.
		console.execute("join dave democracy.vote.vote", "alice /propose roads -minimum 2 -open", "bob /propose park -minimum 3 -open",
				"alice /aye roads", "bob /nay roads", "alice /aye park", "bob /aye park", "dave /nay park", "bob /enact roads",
				"bob /veto nothere", "bob /enact");
		String said = heard("bob").replaceAll("14 minutes, 5. seconds", "15 minutes");
		assertTrue(said.contains("Cannot enact a proposal that's still open. Time remaining: 15 minutes.\n"
				+ "Cannot find that proposal to veto.\n/enact <issue> [reason]\n"), said);
		due("roads");
		due("park");
		// As in the timed-check test, the run at tick 600 resolves one proposal and the run 107
		// ticks later the other; park's 2 of 3 shows as 66%, so the share is rounded down.
		console.execute("tick 600", "tick 107", "/enact roads at last", "/enact park");
		assertTrue(logged.contains("[Democracy] Proposal 'roads' has failed."));
		assertTrue(logged.contains("[Democracy] Proposal 'park' has passed with 2 out of 3 votes (66%)."));
		assertTrue(heard("alice").endsWith("CONSOLE has cleared the unresolved vote in the 'roads' proposal: at last.\n"
				+ "CONSOLE has ratified the 'aye' vote in the 'park' proposal.\n"));
		assertNull(democracy.findIssue("roads"));

		// Settings changed in memory take effect on the next command without a restart.
		democracy.getConfig().set("voting.accountable-vetoes", false);
		console.execute("alice /propose quiet -open", "bob /veto quiet");
		assertTrue(heard("alice").contains("Proposal 'quiet' takes vote /aye quiet or /nay quiet."));
		assertTrue(logged.contains("[Democracy] bob has cleared the unresolved vote in the 'quiet' proposal."));
		// With vetoes and console enacting both off, bob's veto is refused and the console's
		// refusal appears in the log without the plugin prefix.
		democracy.getConfig().set("voting.allow-vetoes", false);
		democracy.getConfig().set("voting.allow-console-enact-veto", false);
		console.execute("alice /propose third -open", "bob /veto third", "/enact third");
		assertTrue(heard("bob").endsWith("Vetoes are not allowed.\n"));
		assertTrue(logged.contains("Only logged-in players can enact proposals."));
	}

	@Test
	public void joiningPlayersHearWhatConcernsThem() throws Exception {
		// Two proposals are open, one from each player, yet each is told of one; alice is also
		// reminded of her unopened 'mine', and carol, who cannot vote, hears nothing.
		console.execute("alice /propose mine", "bob /propose roads -open", "alice /propose other -open");
		heard("alice");
		heard("bob");
		console.execute("quit bob", "join bob", "quit alice", "join alice", "quit carol", "join carol");
		assertEquals("There is 1 proposal open for a vote. See /vote for more.\n", heard("bob"));
		assertEquals("There is 1 proposal open for a vote. See /vote for more.\nYou have 1 proposal outstanding. See /propose for more.\n", heard("alice"));
		assertEquals("", heard("carol"));
	}

	@Test
	public void theTimedCheckExpiresOneDueProposalPerRun() throws Exception {
		// Raised so that alice may hold two open proposals at once.
		democracy.getConfig().set("limits.open-proposals-per-player", 5);
		console.execute("alice /propose one -open", "alice /propose two -open");
		due("one");
		due("two");
		// Timeline: nothing resolves by tick 599, one proposal at tick 600, no more by tick 706
		// and the second at tick 707, so a run resolves only one of the two due proposals.
		console.execute("tick 599");
		assertEquals(0, democracy.countResolvedIssues());
		console.execute("tick 1");
		assertEquals(1, democracy.countResolvedIssues());
		console.execute("tick 106");
		assertEquals(1, democracy.countResolvedIssues());
		console.execute("tick 1");
		assertEquals(2, democracy.countResolvedIssues());
	}

	@Test
	public void proposalsSurviveARestartButNotAnUnreadableFile() throws Exception {
		// Restarting disables the first plugin instance before a new one reads the data file, so
		// both the open state and bob's aye carry over.
		console.execute("alice /propose roads -open", "bob /aye roads");
		restart();
		assertTrue(democracy.findIssue("roads").isOpened());
		console.execute("bob /nay roads");
		assertEquals("There is 1 proposal open for a vote. See /vote for more.\nYou cannot change your vote of 'aye'.\n",
				heard("bob"));
		// The plugin is disabled before the bad bytes are written, so nothing it writes while
		// disabling can replace them; clearing server keeps restart from disabling again.
		server.disablePlugins();
		Files.write(DATA.toPath(), "not a proposal".getBytes());
		server = null;
		restart();
		assertEquals(0, democracy.countAllIssues());
		// An unreadable file leaves no proposals and a logged warning rather than a failed start.
		assertTrue(logged.contains("[Democracy] Could not read or parse ./proposals.data; all proposals voided."));
	}
}
