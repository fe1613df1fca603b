/*
 * Runs the fixed-threshold Cobwebs build with no config file, over the same iron platform and
 * spawn point as the config-driven test. spiders() spawns spiders at 0 65 0 and returns the
 * running total of webs, checking each lies within range + 1 columns of the origin.
 */
package cc.halley.bukkit.cobwebs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.craftbukkit.Main;
import org.bukkit.entity.Minecart;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.junit.jupiter.api.Test;

/**
 * Runs the fixed-threshold build in the stand-in server over an iron platform at y 64, with spiders
 * spawning on it at 0 65 0.
 */
public class CobwebsTest {
	private Server server;
	private Main console;
	private World world;

	private void start() throws Exception {
		server = new Server();
		console = new Main(server);
		server.loadPlugin(getClass().getClassLoader());
		world = server.getWorlds().get(0);
		for (int x = -30; x <= 30; x++) {
			for (int z = -30; z <= 30; z++) {
				world.setBlock(x, 64, z, Material.IRON_BLOCK, 0, false);
			}
		}
	}

	/** Spawns spiders at 0 65 0 and counts the webs, which must lie within 'range' + 1 columns. */
	private int spiders(int count, int range) {
		for (int i = 0; i < count; i++) {
			console.execute("spawn spider 0 65 0");
		}
		int webs = 0;
		for (int x = -40; x <= 40; x++) {
			for (int z = -40; z <= 40; z++) {
				for (int y = 60; y <= 66; y++) {
					if (world.getBlockAt(x, y, z).getType() == Material.WEB) {
						assertTrue(Math.abs(x) <= range + 1 && Math.abs(z) <= range + 1, x + " " + z);
						webs++;
					}
				}
			}
		}
		return webs;
	}

	@Test
	public void theSixthSpiderInAChunkPlacesUpToTenWebsAndResetsTheCount() throws Exception {
		start();
		// Five spiders place nothing, the sixth places 1 to 10 webs, and the next four add none
		// because the count started again.
		assertEquals(0, spiders(5, 20));
		int webs = spiders(1, 20);
		assertTrue(webs >= 1 && webs <= 10, "webs: " + webs);
		assertEquals(webs, spiders(4, 20));
	}

	@Test
	public void otherSpawnsAreIgnoredAndOnlyEnteringTheChunkResetsIt() throws Exception {
		start();
		for (int i = 0; i < 10; i++) {
			// Minecart spawns are ignored, so five spiders still leave the count one short.
			server.getPluginManager().callEvent(new CreatureSpawnEvent(new Minecart(new Location(world, 0, 65, 0))));
		}
		assertEquals(0, spiders(5, 20));
		console.execute("join alice");
		// 16 64 0 is in a different chunk from the spawn point, and this move does not reset the
		// count, so the very next spider places webs.
		console.execute("move alice 16 64 0");
		assertTrue(spiders(1, 20) > 0);
		int webs = spiders(4, 20);
		// Entering the spiders' chunk resets the count, so the four spiders before it and the two
		// after it together place no new webs.
		console.execute("move alice 0 64 0");
		assertEquals(webs, spiders(2, 20));
	}
}
