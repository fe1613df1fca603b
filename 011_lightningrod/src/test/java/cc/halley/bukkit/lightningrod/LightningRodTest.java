/*
 * Runs LightningRod in a fresh in-memory server for each start call and checks where lightning
 * lands, using the world's record of strikes that were not cancelled. start sets a storm
 * attraction of 100 and turns block attraction on in the loaded config before running its console
 * lines. strikes returns that record and empties it. The config file is deleted before each test
 * so that the first start writes defaults.
 */
package cc.halley.bukkit.lightningrod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.craftbukkit.Main;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the newest build in the stand-in server, as plugin.yml on the class path describes it.
 */
public class LightningRodTest {
	private static final File CONFIG = new File("plugins/LightningRod/config.yml");
	private Server server;
	private Main console;
	private FileConfiguration config;
	private World world;

	@BeforeEach
	public void clean() {
		CONFIG.delete();
	}

	/**
	 * The settings are changed after enabling and in memory only, so they shape the commands that
	 * follow; each call replaces server, console, config and world.
	 */
	private void start(String... lines) throws Exception {
		server = new Server();
		console = new Main(server);
		config = server.loadPlugin(getClass().getClassLoader()).getConfig();
		world = server.getWorlds().get(0);
		config.set("weather.attraction", 100);
		config.set("attract.blocks", true);
		console.execute(lines);
	}

	private String strikes() {
		String strikes = world.getStrikes().toString();
		world.getStrikes().clear();
		return strikes;
	}

	@Test
	public void firstStartWritesEnabledAndLaterStartsKeepEdits() throws Exception {
		start();
		server.disablePlugins();
		assertEquals("enabled: true", new String(Files.readAllBytes(CONFIG.toPath())).trim());
		Files.write(CONFIG.toPath(), "enabled: true\nworlds:\n  all: false\n".getBytes());
		// With worlds.all false in the kept file, the iron block does not draw the strike away
		// from 40 64 40.
		start("storm on", "join alice", "block 5 64 5 IRON_BLOCK", "strike 40 64 40");
		server.disablePlugins();
		assertEquals("[strike at 40 64 40]", strikes());
		assertTrue(new String(Files.readAllBytes(CONFIG.toPath())).contains("all: false"));
	}

	@Test
	public void everyWorldAttractsUnlessItsOwnKeyIsFalse() throws Exception {
		start("storm on", "join alice", "block 5 64 5 IRON_BLOCK", "block 6 64 5 REDSTONE_WIRE", "strike 40 64 40");
		assertEquals("[strike at 5 64 5]", strikes());
		// A strike on the iron block powers the adjacent redstone wire to 15, and after 20 ticks
		// its data is back to 0.
		assertEquals(15, world.getBlockAt(6, 64, 5).getData());
		console.execute("tick 20");
		assertEquals(0, world.getBlockAt(6, 64, 5).getData());
		// The three strikes that follow are made with the world's key false, then with no storm,
		// then with alice gone, and none of them is moved.
		config.set("worlds.world", false);
		console.execute("strike 40 64 40", "storm off");
		config.set("worlds.world", true);
		console.execute("strike 40 64 40", "quit alice", "storm on", "strike 40 64 40");
		assertEquals("[strike at 40 64 40, strike at 40 64 40, strike at 40 64 40]", strikes());
	}

	@Test
	public void eachPlayerGivesAChanceUpToThreeStrikes() throws Exception {
		start("storm on", "join a", "join b", "join c", "join d", "hold a IRON_INGOT", "hold b IRON_INGOT",
				"hold c IRON_INGOT", "hold d IRON_INGOT");
		config.set("attract.hand", true);
		config.set("weather.attraction", 200);
		// Four holders under attraction 200 bring only three strikes in 400 ticks, all at their
		// shared spot 0 64 0.
		console.execute("tick 400");
		assertEquals("[strike at 0 64 0, strike at 0 64 0, strike at 0 64 0]", strikes());
	}

	@Test
	public void immunePlayersAreLoggedOnceInFiveMinutes() throws Exception {
		final List<String> logged = new ArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		// The handler is removed in finally so that a failing start cannot leave it on the shared
		// logger.
		Logger.getLogger("Minecraft").addHandler(handler);
		try {
			start("storm on", "join bob lightningrod.immune", "wear bob IRON_BOOTS", "strike 40 64 40", "strike 40 64 40");
			config.set("attract.armor", true);
			console.execute("strike 40 64 40");
		} finally {
			Logger.getLogger("Minecraft").removeHandler(handler);
		}
		// bob is immune, so none of the three strikes moves, even after armor attracts, and his
		// immunity is logged only once.
		assertEquals("[strike at 40 64 40, strike at 40 64 40, strike at 40 64 40]", strikes());
		int count = 0;
		for (String message : logged) {
			if (message.contains("Player bob is immune!")) {
				count++;
			}
		}
		assertEquals(1, count);
	}
}
