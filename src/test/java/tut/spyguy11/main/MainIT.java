/*
 * Integration tests that load the built plugin jar through a real SimplePluginManager over a
 * mocked Server, then drive it by firing Bukkit events and running its commands, checking the
 * calls it makes on a mocked Player and sender. Before each test, enable() copies the jar into a
 * temporary folder, loads and enables it, and stubs a survival player with permission at (0, 64,
 * 0) facing yaw -90. The helpers jump, launch, cancelled and move wrap event dispatch and velocity
 * capture. After each test, unregister clears the static handler lists so one test's listeners
 * never receive the next test's events.
 */
package tut.spyguy11.main;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Effect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;

/** Loads the packaged plugin jar the way the server does, over a mocked Server. */
public class MainIT {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	Server server = mock(Server.class);
	ConsoleCommandSender console = mock(ConsoleCommandSender.class);
	SimpleCommandMap commands = new SimpleCommandMap(server);
	SimplePluginManager manager = new SimplePluginManager(server, commands);
	Player player = mock(Player.class);
	World world = mock(World.class);
	Block block = mock(Block.class);
	File config;

	@Before
	public void enable() throws Exception {
		when(server.getLogger()).thenReturn(Logger.getLogger("server"));
		when(server.getPluginManager()).thenReturn(manager);
		manager.registerInterface(JavaPluginLoader.class);
		File jar = new File(dir.getRoot(), "TimeToDoubleJump.jar");
		// The jar must already exist under target; copying it into the temporary root puts the
		// plugin's data folder, and so its config.yml, there too.
		Files.copy(Paths.get("target/TimeToDoubleJump.jar"), jar.toPath());
		Plugin plugin = manager.loadPlugin(jar);
		// The real server has no console sender yet while it constructs its plugins
		when(server.getConsoleSender()).thenReturn(console);
		// Enabling comes after the console stub so the enable announcement reaches the mock
		// console.
		manager.enablePlugin(plugin);
		config = new File(plugin.getDataFolder(), "config.yml");

		when(player.getName()).thenReturn("Steve");
		when(player.getGameMode()).thenReturn(GameMode.SURVIVAL);
		when(player.hasPermission("TTDP.use")).thenReturn(true);
		// Yaw -90 with pitch 0 gives a facing direction of (1, 0, 0), which is why the expected
		// launches are (2, 1, 0) and later (3, 1, 0): x follows the configured Forward value. A
		// fresh Location is answered per call, so the plugin changing one result cannot affect the
		// next.
		when(player.getLocation()).thenAnswer(call -> new Location(world, 0, 64, 0, -90, 0));
		// Every location maps to this one block, so tests choose what the player stands on through
		// block.getType().
		when(world.getBlockAt(any(Location.class))).thenReturn(block);
	}

	@After
	public void unregister() {
		HandlerList.unregisterAll();
	}

	PlayerToggleFlightEvent jump() {
		PlayerToggleFlightEvent event = new PlayerToggleFlightEvent(player, true);
		manager.callEvent(event);
		return event;
	}

	Vector launch() {
		ArgumentCaptor<Vector> velocity = ArgumentCaptor.forClass(Vector.class);
		verify(player, atLeastOnce()).setVelocity(velocity.capture());
		// getValue returns the last capture, so after several jumps this is the most recent
		// launch.
		return velocity.getValue();
	}

	boolean cancelled(DamageCause cause) {
		@SuppressWarnings("deprecation")
		EntityDamageEvent event = new EntityDamageEvent(player, cause, 4);
		manager.callEvent(event);
		return event.isCancelled();
	}

	void move() {
		// From and to are the same point, so only the stubbed player and block state decide the
		// outcome.
		manager.callEvent(new PlayerMoveEvent(player, player.getLocation(), player.getLocation()));
	}

	@Test
	public void enableWritesTheDefaultConfigAndAnnouncesIt() throws Exception {
		// Both files are reserialized before comparing, so formatting and comments in the resource
		// do not affect the result.
		assertEquals(YamlConfiguration.loadConfiguration(new File("src/main/resources/config.yml")).saveToString(),
				YamlConfiguration.loadConfiguration(config).saveToString());
		verify(console).sendMessage(ChatColor.BLUE + "[TimeToDoubleJump v1.9.5]" + ChatColor.GREEN + " Has Been Enable!");
	}

	@Test
	public void survivalToggleLaunchesWithTheConfiguredSoundsAndCreativeFlies() {
		assertTrue(jump().isCancelled());
		verify(player).setAllowFlight(false);
		verify(player).setFlying(false);
		assertEquals(new Vector(2, 1, 0), launch());
		verify(player).playSound(any(Location.class), eq(Sound.BAT_TAKEOFF), eq(1f), eq(0f));
		// Verify defaults to exactly once, so with the line above this allows only one sound in
		// total, the bat takeoff.
		verify(player).playSound(any(Location.class), any(Sound.class), anyFloat(), anyFloat());
		verify(player).playEffect(any(Location.class), eq(Effect.MOBSPAWNER_FLAMES), eq(1));
		verify(player).playEffect(any(Location.class), any(Effect.class), anyInt());

		when(player.getGameMode()).thenReturn(GameMode.CREATIVE);
		assertFalse(jump().isCancelled());
		when(player.getGameMode()).thenReturn(GameMode.SURVIVAL);
		when(player.hasPermission("TTDP.use")).thenReturn(false);
		assertFalse(jump().isCancelled());
		// Exactly one launch overall proves the creative and no-permission toggles added none.
		verify(player).setVelocity(any(Vector.class));
	}

	@Test
	public void onlyTheFirstFallAfterAJumpIsCancelled() {
		jump();
		assertFalse(cancelled(DamageCause.LAVA));
		assertTrue(cancelled(DamageCause.FALL));
		// The first fall is cancelled but a second fall is not, and lava damage never is.
		assertFalse(cancelled(DamageCause.FALL));
	}

	@Test
	public void standingOnABlockWithPermissionReArmsTheJump() {
		// Air underfoot, flying, creative mode and missing permission each keep flight from being
		// re-enabled.
		when(block.getType()).thenReturn(Material.AIR);
		move();
		when(block.getType()).thenReturn(Material.STONE);
		when(player.isFlying()).thenReturn(true);
		move();
		when(player.isFlying()).thenReturn(false);
		when(player.getGameMode()).thenReturn(GameMode.CREATIVE);
		move();
		when(player.getGameMode()).thenReturn(GameMode.SURVIVAL);
		when(player.hasPermission("TTDP.use")).thenReturn(false);
		move();
		verify(player, never()).setAllowFlight(true);

		when(player.hasPermission("TTDP.use")).thenReturn(true);
		move();
		verify(player).setAllowFlight(true);
	}

	@Test
	public void commandPrintsUsageAndReloadsOnlyWithPermission() throws Exception {
		CommandSender sender = mock(CommandSender.class);
		for (String name : new String[] {"TTDP", "TimeToDoubleJump"}) {
			// Both labels reach the same command, so an empty argument list prints the usage
			// twice.
			commands.getCommand(name).execute(sender, name, new String[0]);
		}
		verify(sender, times(2)).sendMessage("/<command> <reload>");

		// Forward is changed on disk only; the jump below still launches at 2 until a permitted
		// reload reads the file.
		Files.write(config.toPath(), new String(Files.readAllBytes(config.toPath())).replace("Forward: 2", "Forward: 3").getBytes());
		Command ttdp = commands.getCommand("TTDP");
		ttdp.execute(sender, "TTDP", new String[] {"reload"});
		verify(sender).sendMessage(ChatColor.RED + "You don't have permission for that command!");
		jump();
		assertEquals(new Vector(2, 1, 0), launch());

		when(sender.hasPermission("TTDP.reload")).thenReturn(true);
		ttdp.execute(sender, "TTDP", new String[] {"reload"});
		verify(sender).sendMessage(ChatColor.BLUE + "[TimeToDoubleJump]" + ChatColor.GREEN + " Has Been reloaded!");
		jump();
		assertEquals(new Vector(3, 1, 0), launch());
	}
}
