/*
 * Implements a double jump for players who are not in creative mode and have the TTDP.use
 * permission: their flight toggle is cancelled, configured sounds and effects play, and they are
 * launched along their look direction with a fixed upward speed. The move handler allows flight
 * again once they stand on a block, so each jump needs a landing first. The jump handler adds the
 * player's name to a list shared with the damage handler, which cancels their next fall damage.
 * The config field is set in onEnable, read on every jump and replaced by the reload command.
 */
package tut.spyguy11.main;

import java.io.File;
import java.util.ArrayList;

import org.bukkit.ChatColor;
import org.bukkit.Effect;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {
	
	FileConfiguration config;
	File cFile;

	public void log(String string) {System.out.println(string);}
	
	/**
	 * Holds the enabled plugin; it is null before onEnable and after onDisable.
	 */
	private static Main instance;

	public static Main getInstance() {
		return instance;
	}

	ConsoleCommandSender clogger;

	@SuppressWarnings("static-access")
	@Override
	public void onEnable() {

		config = getConfig();
		// Copying defaults and then saving writes every bundled key missing from config.yml into
		// the file on disk.
		config.options().copyDefaults(true);
		saveConfig();
		// Points at the file saveConfig just wrote; the reload command reads from it.
		cFile = new File(getDataFolder(), "config.yml");

		getServer().getPluginManager().registerEvents(this, this);

		clogger = getServer().getConsoleSender();
		clogger.sendMessage(ChatColor.BLUE + "[TimeToDoubleJump v1.9.5]" + ChatColor.GREEN + " Has Been Enable!");
		instance = this;

	}

	@Override
	public void onDisable() {

		// Uses the sender stored in onEnable, so this relies on onEnable having run.
		clogger.sendMessage(ChatColor.BLUE + "[TimeToDoubleJump v1.9.5]" + ChatColor.RED + " Has Been Disabled!");
		instance = null;

	}

	// Players whose next fall damage is cancelled after a double jump
	ArrayList<String> nodamage = new ArrayList<String>();

	@SuppressWarnings("deprecation")
	@EventHandler
	public void onPlayerToggleFlight(PlayerToggleFlightEvent event) {

		Player player = event.getPlayer();
		// Creative players keep normal flight; none of the double-jump handling applies to them.
		// Nor does it to players without TTDP.use, whose flight another plugin may have given.
		if(player.getGameMode() != GameMode.CREATIVE && player.hasPermission("TTDP.use")){

			// Each flag is read as a string and compared to "true"; a key missing from the file
			// falls back to the default config.yml.
			if (config.getString("Sounds.BatTakeOff").equalsIgnoreCase("true")){player.playSound(player.getLocation(), Sound.BAT_TAKEOFF, 1, 0);}

			if (config.getString("Sounds.DragonWings").equalsIgnoreCase("true")){player.playSound(player.getLocation(), Sound.ENDERDRAGON_WINGS, 1, 0);}

			if (config.getString("Sounds.ChickenEggPop").equalsIgnoreCase("true")){player.playSound(player.getLocation(), Sound.CHICKEN_EGG_POP, 1, 0);}

			if (config.getString("Sounds.ItemPickUp").equalsIgnoreCase("true")){player.playSound(player.getLocation(), Sound.ITEM_PICKUP, 1, 2);}
			
			if (config.getString("Sounds.AnvilBreak").equalsIgnoreCase("true")){player.playSound(player.getLocation(), Sound.ANVIL_BREAK, 1, 2);}

				if (config.getString("Sounds.ArrowShot").equalsIgnoreCase("true")){player.playEffect(player.getLocation(), Effect.BOW_FIRE, 1);}

				if (config.getString("Sounds.Extinguish").equalsIgnoreCase("true")){player.playEffect(player.getLocation(), Effect.EXTINGUISH, 1);}

				if (config.getString("Effects.Flames").equalsIgnoreCase("true")){player.playEffect(player.getLocation(), Effect.MOBSPAWNER_FLAMES, 1);}

				if (config.getString("Effects.Smoke").equalsIgnoreCase("true")){player.playEffect(player.getLocation(), Effect.SMOKE, 10);}

				if (config.getString("Effects.EnderTeleport").equalsIgnoreCase("true")){player.playEffect(player.getLocation(), Effect.ENDER_SIGNAL, 1);}

				if (config.getString("Effects.PotionBreak").equalsIgnoreCase("true")){player.playEffect(player.getLocation(), Effect.POTION_BREAK, 1);}
			// Cancelling stops the client entering flight, and disallowing flight means a second
			// press in mid-air does nothing until the move handler sees the player on a block.
			event.setCancelled(true);
			player.setAllowFlight(false);
			player.setFlying(false);
			// With Forward 2 and Height 1, a player looking straight ahead has direction (1,0,0),
			// which becomes (2,0,0) and then (2,1,0); the vertical part of the look direction is
			// overwritten, so looking down does not lower the jump.
			player.setVelocity(
					player.getLocation().getDirection().multiply(config.getInt("Forward")).setY(config.getInt("Height")));
			// The contains check keeps one entry per name, so a single fall removes it.
			if (!nodamage.contains(player.getName()))
				nodamage.add(player.getName());

		}
	}

	@EventHandler
	public void onPlayerMove(PlayerMoveEvent event) {

		Player player = event.getPlayer();
		// Re-enable the double jump once the player stands on a block
		if(event.getPlayer().getGameMode() != GameMode.CREATIVE)
			if (player.getLocation().subtract(0.0D, 0.000000001D, 0.0D)
					.getBlock().getType() != Material.AIR && !player.isFlying())
				if (event.getPlayer().hasPermission("TTDP.use"))
					player.setAllowFlight(true);
	}

	@EventHandler
	public void onDamage(EntityDamageEvent event) {

		if (event.getEntity() instanceof Player) {
			Player player = (Player) event.getEntity();
			if (nodamage.contains(player.getName())) {
				// Only fall damage uses up the entry; other damage leaves it in place for the next
				// fall.
				if (event.getCause().equals(EntityDamageEvent.DamageCause.FALL)) {
					nodamage.remove(player.getName());
					event.setCancelled(true);
				}
			}
		}
	}
	
    @SuppressWarnings("deprecation")
	@Override
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {

        if (cmd.getName().equalsIgnoreCase("TimeToDoubleJump") || cmd.getName().equalsIgnoreCase("TTDP")) {
            if (args.length == 0) {
                sender.sendMessage("/<command> <reload>");
            }

            if (args.length == 1) {
                // The match is case-sensitive, so "Reload" does nothing and the command returns
                // false.
                if (args[0].equals("reload")) {
                    if (sender.hasPermission("TTDP.reload")) {
                    	// Keys missing from the file fall back to the default config.yml
                    	config = YamlConfiguration.loadConfiguration(cFile);
                    	// The new configuration has no defaults of its own, so it borrows the
                    	// plugin's bundled ones; later jumps read this object rather than
                    	// getConfig().
                    	config.setDefaults(getConfig().getDefaults());
                        sender.sendMessage(ChatColor.BLUE + "[TimeToDoubleJump]" + ChatColor.GREEN + " Has Been reloaded!");
                    } else {
                        sender.sendMessage(ChatColor.RED + "You don't have permission for that command!");
                    }

                }
            }
        }

        // Returning false makes the server also print the command's usage text, for misuse only.
        return args.length == 0 || args.length == 1 && args[0].equals("reload");

    }

}
