/*
 * Runs the same console-driven checks on a build whose settings come from getConfiguration() and
 * are changed with setProperty while it runs. Its defaults include lightning.damage,
 * lightning.power and an attraction of 75; start() overrides attraction to 100. Each test deletes
 * config.yml first, and strikes() drains the world's strike list in the same way as in the other
 * build's test.
 */
package cc.halley.bukkit.lightningrod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.craftbukkit.Main;
import org.bukkit.util.config.Configuration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the old-API build in the stand-in server, as plugin.yml on the class path describes it.
 */
public class LightningRodTest {
	private static final File CONFIG = new File("plugins/LightningRod/config.yml");
	private Server server;
	private Main console;
	private Configuration config;
	private World world;

	@BeforeEach
	public void clean() {
		CONFIG.delete();
	}

	/** Starts the plugin with its defaults, every natural strike considered, and runs console lines. */
	private void start(String... lines) throws Exception {
		server = new Server();
		console = new Main(server);
		// The plugin's live Configuration is kept, so setProperty calls later in a test take
		// effect on the running plugin.
		config = server.loadPlugin(getClass().getClassLoader()).getConfiguration();
		world = server.getWorlds().get(0);
		config.setProperty("weather.attraction", 100);
		console.execute(lines);
	}

	private String strikes() {
		String strikes = world.getStrikes().toString();
		world.getStrikes().clear();
		return strikes;
	}

	@Test
	public void firstStartWritesAllDefaultsAndLaterStartsKeepEdits() throws Exception {
		start();
		server.disablePlugins();
		String written = new String(Files.readAllBytes(CONFIG.toPath()));
		// The second argument is the failure message, so a failed check prints the whole file that
		// was written.
		assertTrue(written.contains("lightning:\n  damage: true\n  power: true\n"), written);
		assertTrue(written.contains("attraction: 75"), written);
		// Files.write replaces the file outright; the second start must read 130 and write it back
		// rather than reset it to the default of 75.
		Files.write(CONFIG.toPath(), written.replace("attraction: 75", "attraction: 130").getBytes());
		start();
		server.disablePlugins();
		assertTrue(new String(Files.readAllBytes(CONFIG.toPath())).contains("attraction: 130"));
	}

	@Test
	public void naturalStrikeMovesToOneAttractorOnlyAndPowersWires() throws Exception {
		// Rails at 1 64 1 draw the one strike even with two players online; the wire beside them
		// is then held through 19 ticks.
		start("storm on", "join alice", "join bob", "block 1 64 1 RAILS", "block 2 64 1 REDSTONE_WIRE", "strike 40 64 40",
				"tick 19");
		assertEquals("[strike at 1 64 1]", strikes());
		console.execute("redstone 2 64 1 0");
		// After tick 19 the wire still reads 15 although the redstone line set it to 0.
		assertEquals(15, world.getBlockAt(2, 64, 1).getData());
		console.execute("tick 1");
		assertEquals(0, world.getBlockAt(2, 64, 1).getData());

		// With damage off the strike is "(effect only)", and with power off the wire next to it
		// keeps 0.
		config.setProperty("lightning.damage", false);
		config.setProperty("lightning.power", false);
		console.execute("block 1 64 1 DIRT", "wear bob GOLD_LEGGINGS", "move bob 3 64 3", "strike 40 64 40");
		assertEquals("[strike (effect only) at 3 64 3]", strikes());
		assertEquals(0, world.getBlockAt(2, 64, 1).getData());
	}

	@Test
	public void disablingResetsHeldWiresButLeavesBranchedOnes() throws Exception {
		// Wire at 1 64 2 touches the fence and has no wire neighbours, while 2 64 1 touches wire
		// at 3 64 1 and 2 64 2, so only the first is powered.
		start("storm on", "join alice", "block 1 64 1 IRON_FENCE", "block 1 64 2 REDSTONE_WIRE", "block 2 64 1 REDSTONE_WIRE",
				"block 3 64 1 REDSTONE_WIRE", "block 2 64 2 REDSTONE_WIRE", "strike 40 64 40");
		assertEquals(15, world.getBlockAt(1, 64, 2).getData());
		assertEquals(0, world.getBlockAt(2, 64, 1).getData());
		server.disablePlugins();
		assertEquals(0, world.getBlockAt(1, 64, 2).getData());
	}

	@Test
	public void spontaneousStrikesNeedAttractionAboveOneHundred() throws Exception {
		// At the default attraction of 75, 1000 ticks with a compass in hand bring no strike;
		// raising it to 200 gives one within 80 ticks.
		start("storm on", "join alice", "hold alice COMPASS", "tick 1000");
		assertEquals("[]", strikes());
		config.setProperty("weather.attraction", 200);
		console.execute("tick 80");
		assertEquals("[strike at 0 64 0]", strikes());
	}

	@Test
	public void immunePlayersEmptyServersCalmAndDisabledWorldsGetNoRelocation() throws Exception {
		// These four strikes stay put because of: no players, an immune player only, a calm world,
		// and then a disabled world.
		start("block 5 64 5 IRON_BLOCK", "storm on", "strike 40 64 40", "join bob lightningrod.immune",
				"hold bob IRON_SWORD", "move bob 20 64 20", "strike 40 64 40", "storm off", "join alice", "strike 40 64 40");
		config.setProperty("worlds.all", false);
		console.execute("storm on", "strike 40 64 40");
		assertEquals("[strike at 40 64 40, strike at 40 64 40, strike at 40 64 40, strike at 40 64 40]", strikes());
		config.setProperty("worlds.world", true);
		// bob quits so that alice, who is not immune, is the only player left when the strike
		// moves to the iron block.
		console.execute("quit bob", "strike 40 64 40");
		assertEquals("[strike at 5 64 5]", strikes());
	}
}
