/*
 * Runs the JavaPlugin build of Democracy with the same console lines, log capture and message
 * reading as the CommonPlugin build's test. Its checks cover the defaults file, a proposal with
 * choices and a minimum, the enact and veto settings, a timed check every 300 ticks, notices on
 * joining, and saving and reading proposals.data. Each test starts from deleted files, and
 * restart() joins alice and bob with their permission nodes.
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
 * Runs the oldest build, on JavaPlugin, in the stand-in server. alice may vote (vote and cast),
 * tally and propose; bob may vote and cast.
 */
public class DemocracyTest {
	private static final File CONFIG = new File("plugins/Democracy/config.yml");
	private static final File DATA = new File("plugins/Democracy/proposals.data");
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
		Logger.getLogger("Minecraft").addHandler(handler);
		restart();
	}

	@AfterEach
	public void stop() {
		Logger.getLogger("Minecraft").removeHandler(handler);
	}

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
	public void defaultsAreWrittenOnlyWithoutAPositiveMinimum() throws Exception {
		String written = new String(Files.readAllBytes(CONFIG.toPath()));
		// This build's defaults have no top-level enabled key: backend follows basedir directly.
		assertTrue(written.startsWith("basedir: plugins/Democracy\nbackend: file\n"), written);
		assertTrue(written.contains("  nominating-includes-aye-vote: true\n"), written);
		// Lowers nothing but the per-player limit to 2 and removes the duration line, so the next
		// start has to fall back on its built-in duration.
		Files.write(CONFIG.toPath(), written.replace("open-proposals-per-player: 1", "open-proposals-per-player: 2")
				.replace("  duration: 15m\n", "").getBytes());
		server.disablePlugins();
		restart();
		console.execute("alice /propose one", "alice /propose two", "alice /propose three");
		assertEquals(2, democracy.countAllIssues());
		// The unopened proposal's expires holds 18,000,000 ms (5 × 60 × 60 × 1000), a length
		// rather than a clock time, once the duration line is gone.
		assertEquals(5 * 60 * 60 * 1000, democracy.findIssue("one").expires);
	}

	@Test
	public void aProposalIsOpenedVotedExpiredAndEnacted() throws Exception {
		// roads offers choices a and b, counts the proposer's aye and needs 3 votes; alice's
		// /enact comes while it is still open and is refused.
		console.execute("join carol democracy.vote.vote democracy.vote.cast democracy.admin.propose", "alice /propose help",
				"alice /propose tally", "alice /propose roads -choices a,b -aye -minimum 3 -open", "bob /vote roads",
				"alice /aye roads", "carol /aye roads", "bob /nay roads", "alice /enact roads",
				"carol /propose park -minimum 2 -open", "alice /aye park", "bob /nay park");
		String said = heard("alice");
		assertTrue(said.contains("Cannot use 'tally' as a proposal name."), said);
		assertTrue(said.contains("bob voted 'nay' in the 'roads' proposal.\nCannot enact a proposal that's still open."), said);
		assertTrue(heard("bob").startsWith("Proposal 'roads' takes vote /aye roads or /nay roads."));
		democracy.findIssue("roads").expires = System.currentTimeMillis() - 1;
		console.execute("bob /enact roads");
		democracy.findIssue("park").expires = System.currentTimeMillis() - 1;
		console.execute("bob /enact park");
		// 2 ayes out of 3 votes gives 66% because the percentage is cut short, not rounded; park,
		// with one aye and one nay, fails.
		assertEquals("Proposal 'roads' has passed with 2 out of 3 votes (66%).\n"
				+ "bob has ratified the 'aye' vote in the 'roads' proposal.\n"
				+ "Proposal 'park' has failed.\n"
				+ "bob has cleared the unresolved vote in the 'park' proposal.\n", heard("alice"));
		assertEquals(0, democracy.countAllIssues());
	}

	@Test
	public void enactAndVetoFollowTheSettings() throws Exception {
		// roads is proposed but never opened; it survives the console's veto, a veto of a missing
		// name and a bare /enact, so one issue remains.
		console.execute("alice /propose roads", "/veto roads", "/veto nothere", "/enact");
		assertEquals(1, democracy.countAllIssues());
		democracy.getConfig().set("voting.allow-console-enact-veto", false);
		// With console enact and veto off, the console's attempt is refused with a log message,
		// since the console has no chat to receive it.
		console.execute("alice /propose roads -open", "/veto roads");
		assertTrue(logged.contains("Only logged-in players can enact proposals."));
		democracy.getConfig().set("voting.allow-vetoes", false);
		console.execute("alice /veto roads");
		assertTrue(heard("alice").endsWith("Vetoes are not allowed.\n"));
		democracy.getConfig().set("voting.allow-vetoes", true);
		// With vetoes allowed again but not accountable, alice's veto removes roads, bob gets only
		// the remaining count, and the log records who cleared it.
		democracy.getConfig().set("voting.accountable-vetoes", false);
		console.execute("alice /veto roads");
		assertEquals(0, democracy.countAllIssues());
		assertTrue(heard("bob").endsWith("remaining.\n"));
		assertTrue(logged.contains("[Democracy] alice has cleared the unresolved vote in the 'roads' proposal."));
	}

	@Test
	public void theTimedCheckExpiresOneDueProposalEvery300Ticks() throws Exception {
		democracy.getConfig().set("limits.open-proposals-per-player", 5);
		console.execute("alice /propose one -open", "alice /propose two -open");
		democracy.findIssue("one").expires = 0;
		democracy.findIssue("two").expires = 0;
		// Here the check first runs on tick 300 and again on 600, expiring one due proposal each
		// time.
		console.execute("tick 299");
		assertEquals(0, democracy.countResolvedIssues());
		console.execute("tick 1");
		assertEquals(1, democracy.countResolvedIssues());
		console.execute("tick 300");
		assertEquals(2, democracy.countResolvedIssues());
	}

	@Test
	public void joiningPlayersHearOnlyTheirOwnOutstandingProposals() throws Exception {
		// carol proposed nothing, so she hears only the open-vote line and not the outstanding one
		// alice hears.
		console.execute("alice /propose roads -open", "quit alice", "join alice",
				"join carol democracy.vote.vote democracy.vote.cast democracy.admin.propose");
		assertTrue(heard("alice").endsWith("There is 1 proposal open for a vote. See /vote for more.\n"
				+ "You have 1 proposal outstanding. See /propose for more.\n"));
		assertEquals("There is 1 proposal open for a vote. See /vote for more.\n", heard("carol"));
	}

	@Test
	public void proposalsAreSavedUnderBasedirAndAnUnreadableFileVoidsThem() throws Exception {
		console.execute("alice /propose roads -open");
		server.disablePlugins();
		// Disabling logs this line and writes the proposals that the next start reads back.
		assertTrue(logged.contains("Democracy has shut down."));
		restart();
		assertTrue(democracy.findIssue("roads").isOpened());
		server.disablePlugins();
		Files.write(DATA.toPath(), new byte[] { 1, 2, 3 });
		restart();
		assertEquals(0, democracy.countAllIssues());
		assertTrue(logged.contains("[Democracy] Could not read or parse plugins/Democracy/proposals.data; all proposals voided."));
	}
}
