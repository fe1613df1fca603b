package cc.halley.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * <b>Title:</b> RedstoneManager
 * 
 * <b>Description:</b> Simple class for handling virtual redstone power signals.
 * 
 */
public class RedstoneManager implements Listener {

	// Store plugin instance for event handlers.
	private JavaPlugin plugin;

	// All our powered blocks.
	private List<Block> blocks = new ArrayList<Block>();

	/**
	 * Simple constructor that stores the plugin instance.
	 * 
	 * @param instance
	 */
	public RedstoneManager(JavaPlugin instance) {
		// The plugin is used for event registration and for scheduling unpower tasks, so it must
		// be enabled before setup() or power(block, ticks) are called.
		plugin = instance;
	}

	/**
	 * Add event listeners for our virtual redstone handling.
	 */
	public void setup() {
		plugin.getServer().getPluginManager().registerEvents(this, plugin);
	}

	/**
	 * Returns a count of the adjacent redstone wires. Does not check direction
	 * or activation.
	 * 
	 * @param block
	 * @return
	 */
	public int fanout(Block block) {
		// Counts wires only; a result of 0 to 4.
		int count = 0;
		// Check all 4 horizontal neighbours.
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
	 * Turn this block into an active redstone source for up to 'ticks'.
	 * 
	 * @param block
	 * @param ticks
	 */
	public void power(final Block block, int ticks) {
		// Only redstone wire can be powered; any other block is silently ignored.
		if (block.getType() != Material.REDSTONE_WIRE)
			return;

		// Skip wires with more than one neighbouring wire.
		if (this.fanout(block) > 1) {
			return;
		}

		power(block);
		// The unpower runs on the main thread after 'ticks' server ticks (20 ticks is about one
		// second). If the block was already powered, this timer still ends its power early.
		plugin.getServer().getScheduler()
				.scheduleSyncDelayedTask(plugin, new Runnable() {
					@Override
					public void run() {
						unpower(block);
					}
				}, ticks);
	}

	/**
	 * Turn this block into an active redstone source for as long as we keep it
	 * in the 'blocks' list.
	 * 
	 * @param block
	 */
	public void power(Block block) {
		// Checked again here because this overload is public and may be called directly.
		if (block.getType() != Material.REDSTONE_WIRE)
			return;

		// Scan the list for this block.
		for (int i = 0; i < blocks.size(); i++) {
			if (blocks.get(i).equals(block)) {
				// Already powered, bail out of here.
				return;
			}
		}

		// Save and power up this block.
		blocks.add(block);

		// 15 is the highest redstone power level, stored as the wire's data value.
		byte power = 15;

		block.setData(power);
	}

	/**
	 * Turn this block into a redstone non-source, setting the block's 'off'
	 * state if it is still redstone wire.
	 * 
	 * @param block
	 */
	public void unpower(Block block) {
		int i = 0;

		// Scan the list for this block.
		while (i < blocks.size()) {
			// Blocks are matched by equals(), so a different Block object for the same position
			// still matches.
			if (blocks.get(i).equals(block) != true) {
				i++;
				continue;
			}

			// If it is still redstone, then set the 'off' state.
			if (block.getType() == Material.REDSTONE_WIRE) {
				// If the wire was replaced by another block, its data is left alone, but the entry
				// is still removed.
				block.setData((byte) 0);
			}

			// Remove this block from our list.
			blocks.remove(i);
			break;
		}

	}

	/**
	 * Unpower all redstone blocks. Useful in onDisable().
	 */
	public void stop() {
		// Relies on unpower() always removing index 0, since the block is taken from the list
		// itself; otherwise this loop would never end.
		while (blocks.size() > 0) {
			unpower(blocks.get(0));
		}
	}

	/**
	 * Event handler for virtual redstone blocks that keeps them 'on'.
	 * 
	 * @param event
	 */
	@EventHandler
	public void onBlockRedstoneChange(BlockRedstoneEvent event) {
		Block block = event.getBlock();
		for (int i = 0; i < blocks.size(); i++) {
			// Overrides any current change on a listed wire so it stays at full power until
			// unpowered.
			if (block.equals(blocks.get(i))) {
				byte power = 15;
				event.setNewCurrent(power);
				return;
			}
		}
	}

}
