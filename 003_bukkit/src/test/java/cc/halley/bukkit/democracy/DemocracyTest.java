/*
 * Runs the Democracy build on CommonPlugin with console lines where "name /command args" runs a
 * command as that player and a bare "/command" runs it as the console. A Handler on the
 * "Minecraft" logger collects every log message, and heard() returns and clears a player's
 * messages with colour codes stripped. Each test deletes config.yml and proposals.data, then
 * restart() loads the plugin and joins alice and bob with the listed permission nodes. Tests also
 * reach into the plugin's state through findIssue, expires, countAllIssues, countResolvedIssues
 * and getConfig().set.
 */
package cc.halley.bukkit.democracy;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
 * Runs the old-API build on CommonPlugin in the stand-in server. alice may vote (vote and cast),
 * tally and propose; bob may vote and cast.
 */
public class DemocracyTest {
	private static final File CONFIG = new File("plugins/Democracy/config.yml");
	private static final File DATA = new File("plugins/Democracy/proposals.data");
	/**
	 * Gathers log messages for the whole test, across restarts, and is never cleared.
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
		CONFIG.delete();
		DATA.delete();
		// The handler is added before the first load so startup messages are caught, and removed
		// after each test so handlers do not pile up on the shared logger.
		Logger.getLogger("Minecraft").addHandler(handler);
		restart();
	}

	@AfterEach
	public void stop() {
		Logger.getLogger("Minecraft").removeHandler(handler);
	}

	/**
	 * Tests call server.disablePlugins() before restarting so the old plugin writes its file
	 * before a fresh Server reads it.
	 */
	private void restart() throws Exception {
		server = new Server();
		console = new Main(server);
		democracy = (Democracy) server.loadPlugin(getClass().getClassLoader());
		console.execute("join alice democracy.vote.vote democracy.vote.cast democracy.vote.tally democracy.admin.propose",
				"join bob democracy.vote.vote democracy.vote.cast");
	}

	private String heard(String name) {
		Player player = server.getPlayer(name);
		StringBuilder sb = new StringBuilder();
		for (String message : player.getMessages()) {
			sb.append(ChatColor.stripColor(message)).append('\n');
		}
		player.getMessages().clear();
		return sb.toString();
	}

	@Test
	public void firstStartWritesTheDefaultsAndLaterStartsKeepEdits() throws Exception {
		String written = new String(Files.readAllBytes(CONFIG.toPath()));
		// startsWith also checks the key order, so basedir, enabled and backend must come first,
		// in that order.
		assertTrue(written.startsWith("basedir: plugins/Democracy\nenabled: true\nbackend: file\n"), written);
		assertTrue(written.contains("limits:\n  open-proposals: 5\n  open-proposals-per-player: 1\n"), written);
		// After the per-player limit is raised from 1 to 3, the fourth proposal is refused, which
		// shows the limit is read from the edited file.
		Files.write(CONFIG.toPath(), written.replace("open-proposals-per-player: 1", "open-proposals-per-player: 3").getBytes());
		server.disablePlugins();
		restart();
		console.execute("alice /propose one", "alice /propose two", "alice /propose three", "alice /propose four");
		assertEquals(3, democracy.countAllIssues());
	}

	@Test
	public void aProposalIsOpenedVotedExpiredAndEnacted() throws Exception {
		// "vote" is refused as a proposal name; roads is opened with a minimum of 1 and gets bob's
		// aye.
		console.execute("alice /propose vote", "alice /propose roads -minimum 1 -open", "bob /aye roads", "alice /enact roads");
		assertTrue(heard("alice").contains("Cannot use 'vote' as a proposal name."));
		String said = heard("bob");
		assertTrue(said.startsWith("Proposal 'roads' takes vote /aye roads or /nay roads."), said);
		// Putting expires in the past makes roads due; the timed check first runs on tick 600, so
		// 599 ticks leave it unresolved.
		democracy.findIssue("roads").expires = System.currentTimeMillis() - 1;
		console.execute("tick 599");
		assertEquals(0, democracy.countResolvedIssues());
		console.execute("tick 1", "alice /tally", "bob /enact roads paved");
		// The (?s) lazy prefix drops everything before the first pass line, and the pass line
		// appears twice: once when the proposal expires and again from /tally.
		assertEquals("Proposal 'roads' has passed with 1 out of 1 votes (100%).\n"
				+ "Proposal 'roads' has passed with 1 out of 1 votes (100%).\n"
				+ "To act on one: /enact <issue> [reason] or /veto <issue> [reason]\n"
				+ "bob has ratified the 'aye' vote in the 'roads' proposal: paved.\n",
				heard("alice").replaceAll("(?s)^.*?(Proposal 'roads' has passed)", "$1"));
		assertEquals(0, democracy.countAllIssues());
	}

	@Test
	public void theTimedCheckExpiresOneDueProposalEvery107Ticks() throws Exception {
		// Lifts the per-player limit so alice can open two proposals at once.
		democracy.getConfig().set("limits.open-proposals-per-player", 5);
		console.execute("alice /propose one -open", "alice /propose two -open", "tick 600");
		democracy.findIssue("one").expires = 0;
		democracy.findIssue("two").expires = 0;
		// From tick 600 the check repeats every 107 ticks and expires only one due proposal per
		// run, so two due proposals need two runs.
		console.execute("tick 106");
		assertEquals(0, democracy.countResolvedIssues());
		console.execute("tick 1");
		assertEquals(1, democracy.countResolvedIssues());
		console.execute("tick 107");
		assertEquals(2, democracy.countResolvedIssues());
	}

	@Test
	public void vetoesAreAnnouncedOnlyWhenAccountable() throws Exception {
		democracy.getConfig().set("voting.accountable-vetoes", false);
		// With accountable-vetoes off, the console's veto reason "too soon" goes to the log; bob's
		// messages are drained so the next check sees only new ones.
		console.execute("alice /propose roads -open", "/veto roads too soon");
		heard("bob");
		assertTrue(logged.contains("[Democracy] CONSOLE has cleared the unresolved vote in the 'roads' proposal: too soon."));
		democracy.getConfig().set("voting.accountable-vetoes", true);
		console.execute("alice /propose rails -open", "alice /veto rails");
		// The greedy pattern removes everything up to the last line ending in "remaining.",
		// leaving only the announcement bob hears of alice's veto.
		assertEquals("alice has cleared the unresolved vote in the 'rails' proposal.\n",
				heard("bob").replaceAll("(?s)^.*remaining\\.\n", ""));
	}

	@Test
	public void joiningPlayersHearOfProposalsThroughTheOldListener() throws Exception {
		console.execute("alice /propose roads -open", "quit alice", "join alice");
		assertTrue(heard("alice").endsWith("There is 1 proposal open for a vote. See /vote for more.\n"
				+ "You have 1 proposal outstanding. See /propose for more.\n"));
	}

	@Test
	public void proposalsAreSavedUnderBasedirAndAnUnreadableFileVoidsThem() throws Exception {
		console.execute("alice /propose roads -open");
		server.disablePlugins();
		assertTrue(DATA.exists());
		restart();
		assertTrue(democracy.findIssue("roads").isOpened());
		server.disablePlugins();
		// Three arbitrary bytes make the data file unreadable, so the next start must void every
		// proposal and log why.
		Files.write(DATA.toPath(), new byte[] { 1, 2, 3 });
		restart();
		assertEquals(0, democracy.countAllIssues());
		assertTrue(logged.contains("[Democracy] Could not read or parse plugins/Democracy/proposals.data; all proposals voided."));
	}
}
