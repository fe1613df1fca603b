/*
 * Loads HandyTorch into a fresh in-memory server before each test, drives a player with console
 * lines and reads the block light at y 66; the tests cover joining, moving, slot changes,
 * teleporting and respawning.
 */
package cc.halley.bukkit.handytorch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.craftbukkit.Main;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the build with teleport and respawn in the stand-in server; alice joins at 0 64 0, so her light goes to y 66.
 */
public class HandyTorchTest {
	private Server server;
	private Main console;
	private World world;

	@BeforeEach
	public void start() throws Exception {
		server = new Server();
		console = new Main(server);
		server.loadPlugin(getClass().getClassLoader());
		world = server.getWorlds().get(0);
	}

	private int light(int x, int z) {
		return world.getLight(x, 66, z);
	}

	@Test
	public void joiningWithALightSourceLightsTheBlockTwoAboveUntilQuitting() throws Exception {
		// The item is given before a quit and rejoin, so the light checked is the one set on
		// joining.
		console.execute("join alice", "hold alice LAVA_BUCKET", "quit alice", "join alice");
		assertEquals(15, light(0, 0));
		console.execute("quit alice");
		assertEquals(0, light(0, 0));
	}

	@Test
	public void theLightFollowsTheHolderButNotIntoLiquid() throws Exception {
		console.execute("join alice", "hold alice GLOWSTONE", "quit alice", "join alice", "move alice 0.5 64 0.7");
		assertEquals(15, light(0, 0));
		console.execute("move alice 1 64 0");
		assertEquals(0, light(0, 0));
		assertEquals(15, light(1, 0));
		console.execute("block 2 64 0 STATIONARY_WATER", "move alice 2 64 0");
		assertEquals(0, light(1, 0));
		assertEquals(0, light(2, 0));
	}

	@Test
	public void switchingToOrFromALightSourceTogglesTheLight() throws Exception {
		// Switching from the torch to dirt and back turns the light off and then on again.
		console.execute("join alice", "hold alice TORCH 1", "hold alice DIRT 2", "slot alice 1");
		assertEquals(15, light(0, 0));
		console.execute("slot alice 2");
		assertEquals(0, light(0, 0));
		console.execute("slot alice 1");
		assertEquals(15, light(0, 0));
	}

	@Test
	public void teleportingMovesTheLightAndRespawningTakesItAway() throws Exception {
		// Switching to slot 1 and back lights the held jack-o-lantern without a rejoin; the
		// teleport then moves the light from the origin to 20, 20, and respawning clears it.
		console.execute("join alice", "hold alice JACK_O_LANTERN", "slot alice 1", "slot alice 0", "teleport alice 20 64 20");
		assertEquals(0, light(0, 0));
		assertEquals(15, light(20, 20));
		console.execute("respawn alice");
		assertEquals(0, light(20, 20));
	}
}
