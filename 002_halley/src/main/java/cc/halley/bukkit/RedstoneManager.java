/*
 * Forces redstone wire to full power for a time and holds it there. power(Block) sets a wire's
 * data to 15 and records it in a shared list. The event handler keeps overriding the current to 15
 * for listed blocks, so the game's own updates cannot drain it. The timed overload schedules
 * unpower() on the server thread, and stop() clears every entry. setup() must be called once for
 * the handler to be registered.
 */
package cc.halley.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockListener;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class RedstoneManager extends BlockListener {
	private JavaPlugin plugin = null;
	private List<Block> blocks = new ArrayList<Block>();

	public RedstoneManager(JavaPlugin p) {
		plugin = p;
	}

	public void setup() {
		plugin.getServer().getPluginManager().registerEvent(Event.Type.REDSTONE_CHANGE, this, Event.Priority.Normal, plugin);
	}

	/**
	 * Counts the wire blocks among the four horizontal neighbours, giving 0 to 4; blocks above and
	 * below are not counted.
	 */
	public int fanout(Block block) {
		int count = 0;
		if (block.getRelative(BlockFace.NORTH).getType() == Material.REDSTONE_WIRE) {
			count++;
		}
		if (block.getRelative(BlockFace.EAST).getType() == Material.REDSTONE_WIRE) {
			count++;
		}
		if (block.getRelative(BlockFace.SOUTH).getType() == Material.REDSTONE_WIRE) {
			count++;
		}
		if (block.getRelative(BlockFace.WEST).getType() == Material.REDSTONE_WIRE) {
			count++;
		}
		return count;
	}

	/**
	 * Only simple wire is forced. A wire with wire to its north and south has a fanout of 2 and is
	 * skipped, while the end of a line has 1. If the block is already listed, no new power is
	 * applied, but another unpower is still scheduled; whichever timer fires first clears it.
	 */
	public void power(final Block block, int ticks) {
		if (block.getType() != Material.REDSTONE_WIRE) {
			return;
		}

		// Don't power it if it's part of a complex setup
		if (fanout(block) > 1) {
			return;
		}

		power(block);
		plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
			public void run() {
				unpower(block);
			}
		}, ticks);
	}

	/**
	 * 15 is the highest redstone wire power level.
	 */
	public void power(Block block) {
		if (block.getType() != Material.REDSTONE_WIRE) {
			return;
		}

		// Don't re-power it if we've already done so
		for (int i = 0; i < blocks.size(); i++) {
			if (blocks.get(i).equals(block)) {
				return;
			}
		}

		blocks.add(block);
		byte power = 15;
		block.setData(power);
	}

	/**
	 * The entry is removed even when the block is no longer wire, so a broken wire does not stay
	 * tracked.
	 */
	public void unpower(Block block) {
		for (int i = 0; i < blocks.size(); i++) {
			if (!blocks.get(i).equals(block)) {
				continue;
			}

			if (block.getType() == Material.REDSTONE_WIRE) {
				block.setData((byte)0);
			}

			blocks.remove(i);
			break;
		}
	}

	public void stop() {
		// Each pass removes the entry at index 0, because that block equals itself, so the loop
		// ends once the list is empty.
		while (blocks.size() > 0) {
			unpower(blocks.get(0));
		}
	}

	@Override
	public void onBlockRedstoneChange(BlockRedstoneEvent event) {
		Block block = event.getBlock();
		for (int i = 0; i < blocks.size(); i++) {
			// Only tracked blocks are overridden; other redstone changes pass through untouched.
			if (block.equals(blocks.get(i))) {
				byte power = 15;
				event.setNewCurrent(power);
				break;
			}
		}
	}
}
