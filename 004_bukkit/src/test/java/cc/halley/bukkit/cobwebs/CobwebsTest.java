/*
 * Writes config.yml with "enabled: true" and the given lines under "cobwebs:", starts Cobwebs, and
 * lays a 61 by 61 iron platform at y 64 around the origin. spiders() spawns spiders at 0 65 0
 * through the console and counts every web in an 81 by 81 area from y 60 to 66. Webs are never
 * removed, so each count is a running total since start().
 */
package cc.halley.bukkit.cobwebs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.craftbukkit.Main;
import org.bukkit.entity.Minecart;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the config-driven build in the stand-in server over an iron platform at y 64, with spiders
 * spawning on it at 0 65 0.
 */
public class CobwebsTest {
	private static final File CONFIG = new File("plugins/Cobwebs/config.yml");
	private Server server;
	private Main console;
	private World world;

	@BeforeEach
	public void clean() {
		CONFIG.delete();
	}

	/** Starts the plugin, with these lines under "cobwebs:" in config.yml. */
	private void start(String settings) throws Exception {
		// The plugin folder may not exist yet, and Files.write fails without it.
		CONFIG.getParentFile().mkdirs();
		Files.write(CONFIG.toPath(), ("enabled: true\ncobwebs:\n" + settings).getBytes());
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
						// Allows one column past the range in x and z; a web outside that fails
						// the test and names its column.
						assertTrue(Math.abs(x) <= range + 1 && Math.abs(z) <= range + 1, x + " " + z);
						webs++;
					}
				}
			}
		}
		return webs;
	}

	@Test
	public void theSeventhSpiderInAChunkPlacesUpToFiveWebsAndResetsTheCount() throws Exception {
		// Six spiders place nothing, the seventh places 1 to 5 webs, and the next five place none,
		// so the count started again after the seventh.
		start("");
		assertEquals(0, spiders(6, 16));
		int webs = spiders(1, 16);
		assertTrue(webs >= 1 && webs <= 5, "webs: " + webs);
		assertEquals(webs, spiders(5, 16));
	}

	@Test
	public void settingsAreClampedAndMirrored() throws Exception {
		// With potential 0 and range -3, the first spider places nothing and the second already
		// places webs, all within 4 columns as a range of 3 would allow.
		start("  potential: 0\n  range: -3\n");
		assertEquals(0, spiders(1, 3));
		assertTrue(spiders(1, 3) > 0);
	}

	@Test
	public void disabledPlacesNoWebs() throws Exception {
		// The enabled key under "cobwebs:" turns web placing off even though the top-level one is
		// on.
		start("  enabled: false\n");
		assertEquals(0, spiders(12, 16));
	}

	@Test
	public void otherSpawnsAreIgnoredAndPlayersNearbyResetTheCount() throws Exception {
		start("");
		for (int i = 0; i < 10; i++) {
			// Minecart spawn events sent straight to the plugin manager do not add to the spider
			// count.
			server.getPluginManager().callEvent(new CreatureSpawnEvent(new Minecart(new Location(world, 0, 65, 0))));
		}
		assertEquals(0, spiders(6, 16));
		console.execute("join alice");
		console.execute("move alice 40 64 40");
		// After alice goes far away and then comes back to 16 64 0, six more spiders place nothing
		// and only the seventh places webs, so her moves reset the count.
		console.execute("move alice 16 64 0");
		assertEquals(0, spiders(6, 16));
		assertTrue(spiders(1, 16) > 0);
	}
}
