/*
 * Drives the LightningRod plugin through a Server and a Main console that runs text lines such as
 * "storm on", "join alice", "block x y z TYPE", "strike x y z" and "tick n". It then checks the
 * strikes the world recorded, block data and the config file on disk. Each test starts from a
 * deleted config.yml, loads the plugin from the test class loader, turns on every world and sets
 * weather.attraction to 100 before running its own lines. strikes() reads and empties the world's
 * strike list, so each assertion sees only what happened since the previous call.
 */
package cc.halley.bukkit.lightningrod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.craftbukkit.Main;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the plugin in the stand-in server, as plugin.yml on the class path describes it.
 */
public class LightningRodTest {
	/**
	 * A relative path, so it resolves against the working directory the tests run in; deleting it
	 * before each test makes every start() a first start.
	 */
	private static final File CONFIG = new File("plugins/LightningRod/config.yml");
	private Server server;
	private Main console;
	private LightningRod plugin;
	private World world;

	@BeforeEach
	public void clean() {
		CONFIG.delete();
	}

	private void start(String... lines) throws Exception {
		server = new Server();
		console = new Main(server);
		// loadPlugin returns whatever plugin.yml on this class loader names; the cast throws if
		// that is not LightningRod.
		plugin = (LightningRod) server.loadPlugin(getClass().getClassLoader());
		world = server.getWorlds().get(0);
		// Both are set after loading, so they override whatever the plugin read from disk; tests
		// that need other values set them after start() and before the console line that depends
		// on them.
		plugin.getConfig().set("worlds.all", true);
		plugin.getConfig().set("weather.attraction", 100);
		console.execute(lines);
	}

	/** The strikes since the last call. */
	private String strikes() {
		// The list renders as "[strike at x y z, ...]", or "[]" when nothing struck, so tests
		// compare whole strings.
		String strikes = world.getStrikes().toString();
		world.getStrikes().clear();
		return strikes;
	}

	@Test
	public void firstStartWritesConfigAndLaterStartsKeepEdits() throws Exception {
		start();
		// Disabling is what makes the plugin write config.yml; a brand-new file holds only the
		// single line "enabled: true".
		server.disablePlugins();
		assertEquals("enabled: true", new String(Files.readAllBytes(CONFIG.toPath())).trim());
		// The second argument true opens the file for appending, so "enabled: true" stays and the
		// lightning section is added after it.
		FileWriter edit = new FileWriter(CONFIG, true);
		edit.write("lightning:\n  damage: false\n");
		edit.close();
		// A second Server loading the same class path reads the edited file; the default of true
		// passed to getBoolean proves the false really came from disk.
		server = new Server();
		plugin = (LightningRod) server.loadPlugin(getClass().getClassLoader());
		assertEquals(false, plugin.getConfig().getBoolean("lightning.damage", true));
	}

	@Test
	public void naturalStrikeMovesToMetalAtTheTopOfAColumn() throws Exception {
		// The iron sits one block under its column's top dirt, while the gold is four blocks under
		// its top; the strike lands on the iron block itself, not on the dirt above it.
		start("storm on", "join alice", "block 5 63 5 IRON_BLOCK", "block 5 64 5 DIRT", "block 9 60 9 GOLD_BLOCK",
				"block 9 64 9 DIRT");
		plugin.getConfig().set("attract.blocks", true);
		console.execute("strike 40 64 40");
		// The gold block two below the top does not count.
		assertEquals("[strike at 5 63 5]", strikes());
		assertTrue(world.getEffects().size() <= 9);
	}

	@Test
	public void playersDrawStrikesByHandOrArmourUnlessImmune() throws Exception {
		// bob holds the permission lightningrod.immune, so even with a sword in hand the strike
		// stays where it fell.
		start("storm on", "join bob lightningrod.immune", "hold bob IRON_SWORD");
		plugin.getConfig().set("attract.hand", true);
		plugin.getConfig().set("attract.armor", true);
		plugin.getConfig().set("attract.minecarts", true);
		plugin.getConfig().set("lightning.damage", false);
		plugin.getConfig().set("lightning.explosion", true);
		console.execute("strike 40 64 40");
		assertEquals("[strike at 40 64 40]", strikes());

		// Players appear at 0 64 0 on joining; with lightning.damage false, the relocated strike
		// is recorded as "(effect only)".
		console.execute("quit bob", "join alice", "hold alice IRON_SWORD", "strike 40 64 40");
		assertEquals("[strike (effect only) at 0 64 0]", strikes());
		// Dirt in hand no longer attracts, so the chainmail boots alone draw the strike, which
		// follows alice to her new position.
		console.execute("hold alice DIRT", "wear alice CHAINMAIL_BOOTS", "move alice 2 64 2", "strike 40 64 40");
		assertEquals("[strike (effect only) at 2 64 2]", strikes());
		assertEquals(0, world.getEffects().size());

		// carol holds and wears nothing, so only the minecart at 3 64 3 can draw the strike,
		// through attract.minecarts.
		console.execute("quit alice", "join carol", "spawn minecart 3 64 3", "strike 40 64 40");
		assertEquals("[strike (effect only) at 3 64 3]", strikes());
	}

	@Test
	public void spontaneousStrikesComeAfterFourHundredTicksThenEveryEighty() throws Exception {
		start("storm on", "join alice", "hold alice BUCKET");
		plugin.getConfig().set("attract.hand", true);
		// At 200 the first spontaneous strike comes on tick 400, 399 + 1, and the next one 80
		// ticks later, 79 + 1, each at alice's position.
		plugin.getConfig().set("weather.attraction", 200);
		console.execute("tick 399");
		assertEquals("[]", strikes());
		console.execute("tick 1");
		assertEquals("[strike at 0 64 0]", strikes());
		console.execute("tick 79");
		assertEquals("[]", strikes());
		console.execute("tick 1");
		assertEquals("[strike at 0 64 0]", strikes());
		// Back at 100, no spontaneous strike comes in 800 ticks, which is ten of the 80-tick gaps.
		plugin.getConfig().set("weather.attraction", 100);
		console.execute("tick 800");
		assertEquals("[]", strikes());
	}

	@Test
	public void redstoneBesideAStrikeIsHeldAtFullPowerForTwentyTicks() throws Exception {
		// The wires at 6 64 5 and 5 64 6 touch the iron and have no wire neighbours; the wire at 4
		// 64 5 also touches it but has wire at 3 64 5 and 4 64 4.
		start("storm on", "join alice", "block 5 64 5 IRON_BLOCK", "block 6 64 5 REDSTONE_WIRE",
				"block 4 64 5 REDSTONE_WIRE", "block 3 64 5 REDSTONE_WIRE", "block 4 64 4 REDSTONE_WIRE",
				"block 5 64 6 REDSTONE_WIRE");
		plugin.getConfig().set("attract.blocks", true);
		// The redstone line tries to set the wire's power to 0 on tick 19, yet it still reads 15
		// because the plugin is holding it.
		console.execute("strike 40 64 40", "tick 19", "redstone 6 64 5 0");
		assertEquals(15, world.getBlockAt(6, 64, 5).getData());
		assertEquals(15, world.getBlockAt(5, 64, 6).getData());
		// A wire with two wire neighbours is left alone.
		assertEquals(0, world.getBlockAt(4, 64, 5).getData());
		// On tick 20 the hold ends and the wire takes the 0 it was given.
		console.execute("tick 1");
		assertEquals(0, world.getBlockAt(6, 64, 5).getData());

		console.execute("strike 40 64 40");
		// Disabling the plugin while a wire is held puts that wire back to 0 straight away,
		// without waiting for the 20 ticks.
		server.disablePlugins();
		assertEquals(0, world.getBlockAt(5, 64, 6).getData());
	}

	@Test
	public void nothingHappensWithoutPlayersStormsOrEnabledWorlds() throws Exception {
		start("block 5 64 5 IRON_BLOCK");
		plugin.getConfig().set("attract.blocks", true);
		plugin.getConfig().set("weather.attraction", 200);
		// No player is online, so even in a storm the strike stays at 40 64 40 and 500 ticks bring
		// no spontaneous strike.
		console.execute("storm on", "strike 40 64 40", "tick 500");
		assertEquals("[strike at 40 64 40]", strikes());
		// A player is online but the storm is off, so again nothing moves.
		console.execute("join alice", "storm off", "strike 40 64 40", "tick 500");
		assertEquals("[strike at 40 64 40]", strikes());
		// With worlds.all off and no entry for this world, a stormy world with a player still gets
		// no relocation.
		plugin.getConfig().set("worlds.all", false);
		console.execute("storm on", "strike 40 64 40", "tick 500");
		assertEquals("[strike at 40 64 40]", strikes());
		// The key uses the world's name under "worlds."; once it is on, the strike moves to the
		// iron block.
		plugin.getConfig().set("worlds.world", true);
		console.execute("strike 40 64 40");
		assertEquals("[strike at 5 64 5]", strikes());
	}
}
