/*
 * Runs the FearTheArmor plugin inside StandInServer and checks what it prints, what it writes to
 * config.yml and what it serves over HTTP. Each test calls start to write an optional config.yml,
 * capture System.out and load the plugin. It then drives the plugin with console lines through
 * run, with bare ticks through ticks, and with raw loopback sockets through http and post. printed
 * hands back the captured text and clears it, so each assertion sees only output since the
 * previous call. The server field and the capture buffer are shared by every helper, and stop
 * restores System.out after each test.
 */
package com.openai.fearthearmor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Drives the plugin as the stand-in server loads it: from plugin.yml in target/classes, through
 * console lines, events, ticks and HTTP on loopback.
 */
class FearTheArmorPluginTest {
  private static final String LOOPBACK = "editor:\n  ui-version: 2\n  bind-address: 127.0.0.1\n";
  /**
   * Console lines for an op named Alex wearing two enchanted pieces. No coordinates are given, and
   * the asserted flee positions fit Alex standing at the origin, so a zombie at (3, 4) starts 5
   * blocks away.
   */
  private static final String[] ALEX = {"join Alex op", "equip Alex DIAMOND_HELMET enchanted", "equip Alex NETHERITE_BOOTS enchanted"};

  /**
   * JUnit makes a new temporary directory for each test, so every test starts with no config.yml.
   */
  @TempDir
  Path folder;
  /**
   * Collects everything the plugin and server print once start redirects System.out; printed
   * empties it after each read.
   */
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  /**
   * The JVM's standard output, kept so stop can restore it.
   */
  private final PrintStream stdout = System.out;
  private StandInServer server;

  /** Starts a server with this config.yml in place (null: none, so the jar's default is written). */
  private String start(String config) throws Exception {
    // The file is written before loading so the plugin reads this text on enable.
    // createDirectories is needed because plugins/FearTheArmor does not exist yet in a fresh temp
    // folder.
    if (config != null) {
      Files.createDirectories(config().getParent());
      Files.writeString(config(), config);
    }
    // Redirected before the server exists so the enable message is captured; autoflush makes each
    // println reach the buffer at once.
    System.setOut(new PrintStream(out, true, UTF_8));
    server = new StandInServer(folder.toFile());
    // The path is relative to the working directory, so the main classes must already be compiled
    // there.
    server.loadPlugin(new File("target/classes"));
    // Returns the enable output and leaves the buffer empty for the first run.
    return printed();
  }

  private Path config() {
    return folder.resolve("plugins/FearTheArmor/config.yml");
  }

  private String printed() {
    // Decoded with the same UTF-8 the PrintStream encodes with, then reset so the next call starts
    // empty.
    String text = out.toString(UTF_8);
    out.reset();
    return text;
  }

  /** Runs console lines, one a tick as the server does, and returns all printed since the last call. */
  private String run(String... lines) {
    for (String line : lines) {
      // Each line is followed by one tick, so anything the line schedules runs before the next
      // line, such as a menu opening or a reply.
      server.console(line);
      server.tick();
    }
    return printed();
  }

  private String ticks(int count) {
    // Advances only the scheduler, letting the repeating pulse run with no console input.
    for (int tick = 0; tick < count; tick++) server.tick();
    return printed();
  }

  @AfterEach
  void stop() {
    // server is null when start never ran or threw before assigning it. System.out is restored
    // either way, so later tests print normally.
    if (server != null) server.stop();
    System.setOut(stdout);
  }

  private static String web(int port) {
    // The two lines are indented to sit inside LOOPBACK's editor section; for example, port 8123
    // yields editor.mode web and editor.port 8123.
    return LOOPBACK + "  mode: web\n  port: " + port + "\n";
  }

  private static int freePort() throws IOException {
    // Port 0 asks the OS for any free loopback port. try-with-resources closes the socket before
    // returning, so the plugin can bind that number.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return socket.getLocalPort();
    }
  }

  private static String http(int port, String request) {
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
      socket.getOutputStream().write(request.getBytes(UTF_8));
      // Half-closing makes the server read end of stream after the request, which the short-body
      // case in the malformed-request test relies on. readAllBytes then waits until the server
      // closes its side.
      socket.shutdownOutput();
      return new String(socket.getInputStream().readAllBytes(), UTF_8);
    } catch (IOException failure) {
      // Wrapped unchecked so http fits the Supplier that post hands to supplyAsync.
      throw new UncheckedIOException(failure);
    }
  }

  /** The POST waits for the main thread, so the server ticks until the reply is in. */
  private String post(int port, String path, String form) throws Exception {
    // The request runs on the common pool because the reply needs the main thread, which only this
    // loop advances; calling http directly would block forever. form.length() serves as the byte
    // count, which holds for ASCII forms.
    CompletableFuture<String> reply = CompletableFuture.supplyAsync(
        () -> http(port, "POST " + path + " HTTP/1.1\r\nContent-Length: " + form.length() + "\r\n\r\n" + form));
    while (!reply.isDone()) {
      server.tick();
      // The sleep keeps the loop from spinning while the socket thread works.
      Thread.sleep(5);
    }
    // If the socket thread failed, get rethrows that failure wrapped in an ExecutionException.
    return reply.get();
  }

  private String editorLink() {
    // Opens the main menu, clicks slot 15 and then slot 11, and cuts the /edit/<token> path out of
    // the printed chat link.
    Matcher link = Pattern.compile("/edit/[A-Za-z0-9_-]+").matcher(run("as Alex fearthearmor", "click Alex 15", "click Alex 11"));
    assertTrue(link.find());
    return link.group();
  }

  private static void assertHas(String text, String... parts) {
    // Prints the whole text on failure, so the missing part can be seen in context.
    for (String part : parts) assertTrue(text.contains(part), "missing <" + part + "> in:\n" + text);
  }

  @Test
  void enableWritesTheDefaultConfigAndStartsThePulseWhichDisableCancels() throws Exception {
    // config is null, so the bundled default must be written; its contents are checked next.
    assertHas(start(null), "[INFO] [FearTheArmor] FearTheArmor 1.3.0 enabled.");
    assertHas(Files.readString(config()), "fear-radius: 10.0", "- CAVE_SPIDER", "minimum-armor-pieces: 1");
    run(ALEX);
    run("spawn ZOMBIE 3 64 4");
    // Worked: the zombie at (3, 4) is 5 blocks from Alex and ends at (7.2, 9.6), which is 12
    // blocks out on the same line, since 12 × (0.6, 0.8) = (7.2, 9.6).
    assertHas(ticks(10) + run("mobs"), "#1 ZOMBIE at 7.20 64.00 9.60 target=none");
    // After stop, a new zombie must stay put through 30 ticks, showing that disabling cancelled
    // the pulse.
    server.stop();
    run("spawn ZOMBIE 3 64 4");
    assertHas(ticks(30) + run("mobs"), "#2 ZOMBIE at 3.00 64.00 4.00");
  }

  @Test
  void oldConfigIsForcedToChestModeAndAFullSetBecomesFourPieces() throws Exception {
    // With no ui-version key, web mode and port 8123 are forced to chest and 0, and
    // require-full-set true becomes four required pieces.
    start("require-full-set: true\neditor:\n  mode: web\n  port: 8123\n");
    assertHas(Files.readString(config()), "ui-version: 2", "mode: chest", "port: 0", "minimum-armor-pieces: 4");
  }

  @Test
  void currentConfigKeepsItsPortWhileAskBecomesChestAndOnePieceIsTheMinimum() throws Exception {
    // With ui-version 2 the port survives, only ask is turned into chest, and require-full-set
    // false becomes one piece.
    start("require-full-set: false\neditor:\n  ui-version: 2\n  mode: ask\n  port: 8123\n");
    assertHas(Files.readString(config()), "mode: chest", "port: 8123", "minimum-armor-pieces: 1");
  }

  @Test
  void pulseMovesFearedMobsAwayCalmsCreepersAndCorneredMobsFight() throws Exception {
    start("mob-behavior:\n  fight-when-cornered: true\n" + LOOPBACK);
    run(ALEX);
    // #2 is the creeper, ignited before any pulse; the skeleton is spawned trapped.
    run("spawn ZOMBIE 3 64 4", "spawn CREEPER -3 64 0", "ignite #2", "spawn SKELETON 0 64 -5 trapped");
    String mobs = ticks(10) + run("mobs");
    // The creeper ends 10 blocks from the origin with no target, while the trapped skeleton keeps
    // Alex because fight-when-cornered is on. The trailing newline checks that no flag follows the
    // creeper's target=none.
    assertHas(mobs, "#1 ZOMBIE at 7.20 64.00 9.60 target=none", "#2 CREEPER at -10.00 64.00 0.00 target=none\n",
        "#3 SKELETON at 0.00 64.00 -5.00 target=Alex trapped");
  }

  @Test
  void targetingAProtectedPlayerIsCancelledUnlessCorneredOrArmoured() throws Exception {
    // update-ticks 100 makes the pulse rare, so these outcomes come from each target event as it
    // fires. armored-mobs-attack lets #3, which wears an iron helmet, keep its target.
    start("update-ticks: 100\nmob-behavior:\n  fight-when-cornered: true\n  armored-mobs-attack: true\n" + LOOPBACK);
    run(ALEX);
    run("spawn ZOMBIE 3 64 4", "spawn ZOMBIE 0 64 5 trapped", "spawn SKELETON 4 64 3", "equip #3 IRON_HELMET");
    String mobs = run("target #1 Alex", "target #2 Alex", "target #3 Alex", "mobs");
    assertHas(mobs, "#1 ZOMBIE at 7.20 64.00 9.60 target=none", "#2 ZOMBIE at 0.00 64.00 5.00 target=Alex trapped",
        "#3 SKELETON at 4.00 64.00 3.00 target=Alex armoured");
  }

  @Test
  void aHitMobFightsThatPlayerButStillFleesAnotherProtectedPlayer() throws Exception {
    start("mob-behavior:\n  self-defense: true\n" + LOOPBACK);
    run(ALEX);
    run("spawn ZOMBIE 0 64 4", "hit Alex #1");
    // With self-defense on, the zombie Alex hit keeps Alex as its target through a pulse.
    assertHas(ticks(10) + run("mobs"), "#1 ZOMBIE at 0.00 64.00 4.00 target=Alex");
    // Bob joins at (0, 64, 8), 4 blocks past the zombie. When the zombie targets Bob, the target
    // is dropped and the zombie moves the other way, to z = -3.
    run("join Bob op 0 64 8", "equip Bob DIAMOND_LEGGINGS enchanted", "target #1 Bob");
    assertHas(run("mobs"), "#1 ZOMBIE at 0.00 64.00 -3.00 target=none");
  }

  @Test
  void naturalSpawnsBecomeVariantsByTheConfiguredChances() throws Exception {
    start("spawn-variants:\n  enabled: true\n  zombie:\n    baby: 100\n    husk: 100\n  creeper:\n    charged: 100\n" + LOOPBACK);
    // Baby and husk are both at 100 and both apply, so the zombie becomes a husk that is also a
    // baby.
    assertHas(run("spawn ZOMBIE 0 64 0", "spawn CREEPER 5 64 0", "mobs"),
        "spawned #1 HUSK", "#1 HUSK at 0.00 64.00 0.00 target=none baby", "#2 CREEPER at 5.00 64.00 0.00 target=none powered");
  }

  @Test
  void customSpawnsAreLeftAloneAndOtherReasonsOnlyWhenNaturalOnlyIsOff() throws Exception {
    start("spawn-variants:\n  enabled: true\n  skeleton:\n    stray: 100\n" + LOOPBACK);
    // Both the CUSTOM and the SPAWNER skeleton stay skeletons despite the 100% stray chance.
    assertHas(run("spawn SKELETON 0 64 0 CUSTOM", "spawn SKELETON 0 64 0 SPAWNER"), "spawned #1 SKELETON", "spawned #2 SKELETON");
    // These clicks must turn natural-only off, since afterwards a SPAWNER skeleton becomes a stray
    // while a CUSTOM one still does not.
    run("join Alex op", "as Alex fearthearmor", "click Alex 13", "click Alex 11");
    assertHas(run("spawn SKELETON 0 64 0 SPAWNER", "spawn SKELETON 0 64 0 CUSTOM"), "spawned #3 STRAY", "spawned #4 SKELETON");
  }

  @Test
  void editCommandOpensTheMenuForAnOpTellsTheConsoleAndRefusesOthers() throws Exception {
    start(null);
    // A bare console command and one run as Alex both open or report the menu; Bob, who is not op,
    // gets the permission refusal.
    assertHas(run("join Alex op", "join Bob", "as Alex fearthearmor", "fearthearmor edit", "as Bob /fearthearmor edit"),
        "Alex opened FearTheArmor Settings", "FearTheArmor's settings are an in-game chest UI.",
        "to Bob: You do not have permission to edit FearTheArmor.");
  }

  @Test
  void menuClicksChangeSaveAndShowEachSetting() throws Exception {
    start(null);
    // A right click lowers fear radius from 10 to 9, and a shift-left click raises walk-away
    // distance to 12.
    run("join Alex op", "as Alex fearthearmor", "click Alex 10", "click Alex 10 right", "click Alex 11 shift-left");
    assertHas(run("menu Alex"), "10: Fear Radius: 9 blocks", "11: Walk Away Distance: 12 blocks");
    assertHas(Files.readString(config()), "fear-radius: 9.0", "walk-away-distance: 12.0");
    // Slot 36 returns to the main menu, 11 opens Mob Behaviour, and 10 turns self defense on.
    assertHas(run("click Alex 36", "click Alex 11", "click Alex 10", "menu Alex"), "Alex opened FearTheArmor Settings",
        "Alex opened Mob Behaviour", "10: Mob Self Defense | Status: ON");
    // Slot 44 closes the menu; the sequence leaves CREEPER out of the feared list while SKELETON
    // and CAVE_SPIDER stay.
    assertHas(run("click Alex 36", "click Alex 12", "click Alex 14", "click Alex 44"), "Alex opened Feared Mobs", "Alex closed the menu");
    assertHas(Files.readString(config()), "self-defense: true", "- SKELETON", "- CAVE_SPIDER");
    assertFalse(Files.readString(config()).contains("- CREEPER"));
  }

  @Test
  void aNewUpdateTicksReschedulesThePulse() throws Exception {
    start(null);
    run(ALEX);
    // A shift-left click on slot 13 raises update-ticks, so 15 ticks bring no move but 25 do. This
    // shows the pulse was rescheduled at the new interval.
    run("as Alex fearthearmor", "click Alex 10", "click Alex 13 shift-left", "spawn ZOMBIE 3 64 4");
    assertHas(ticks(15) + run("mobs"), "#1 ZOMBIE at 3.00 64.00 4.00");
    assertHas(ticks(10) + run("mobs"), "#1 ZOMBIE at 7.20 64.00 9.60");
  }

  @Test
  void replacementChancesInTheMenuAreCappedAtAGroupTotalOf100() throws Exception {
    start("spawn-variants:\n  zombie:\n    husk: 60\n    drowned: 40\n" + LOOPBACK);
    // Husk 60 plus drowned 40 already total 100, so the shift-left on zombie villager and the left
    // click on husk change nothing.
    run("join Alex op", "as Alex fearthearmor", "click Alex 13", "click Alex 22 shift-left", "click Alex 20");
    assertHas(run("menu Alex"), "20: Zombie -> Husk: 60%", "22: Zombie -> Zombie Villager: 0%");
    // Lowering drowned to 39 frees one point, so the next shift-left raises zombie villager only
    // to 1.
    assertHas(run("click Alex 21 right", "click Alex 22 shift-left", "menu Alex"), "21: Zombie -> Drowned: 39%", "22: Zombie -> Zombie Villager: 1%");
  }

  @Test
  void everyClickAndDragInASettingsMenuIsCancelledButNotOnceItIsClosed() throws Exception {
    start(null);
    run("join Alex op", "as Alex fearthearmor", "click Alex 10");
    Player alex = server.getPlayer("Alex");
    // A shift click on raw slot 50, a click on slot 0 and a drag are fired directly as events, and
    // each must come back cancelled while the menu is open.
    assertTrue(server.callEvent(new InventoryClickEvent(alex.getOpenInventory(), alex, 50, false, true)).isCancelled());
    assertTrue(server.callEvent(new InventoryClickEvent(alex.getOpenInventory(), alex, 0, false, false)).isCancelled());
    assertTrue(server.callEvent(new InventoryDragEvent(alex.getOpenInventory(), alex)).isCancelled());
    run("click Alex 44");
    // The view is fetched again after closing, so this click targets whatever is open now and
    // stays uncancelled.
    assertFalse(server.callEvent(new InventoryClickEvent(alex.getOpenInventory(), alex, 0, false, false)).isCancelled());
  }

  @Test
  void reloadRereadsAHandEditedConfigAndRestartsTheWebEditorOnItsPort() throws Exception {
    int port = freePort();
    start(web(port));
    // Appends a top-level fear-radius by hand, outside the plugin, so reload must reread the file
    // from disk.
    Files.writeString(config(), Files.readString(config()) + "fear-radius: 3.0\n");
    assertHas(run("fearthearmor reload", "fearthearmor webstatus"), "FearTheArmor reloaded.", "RUNNING on 127.0.0.1:" + port + ".");
    // Any reply shows the restarted editor is listening; /other is not an editor path, so it gets
    // 404.
    assertHas(http(port, "GET /other HTTP/1.1\r\n\r\n"), "HTTP/1.1 404 ");
    assertHas(run("join Alex op", "as Alex fearthearmor", "click Alex 10", "menu Alex"), "10: Fear Radius: 3 blocks");
  }

  @Test
  void webStatusReportsRunningNotRunningOrDisabledAndDisableClosesTheEditor() throws Exception {
    int port = freePort();
    start(web(port));
    assertHas(run("fearthearmor webstatus"), "FearTheArmor web editor: RUNNING on 127.0.0.1:" + port + ".");
    server.stop();
    // Once the plugin is disabled, nothing accepts on the port, so connecting throws
    // ConnectException.
    assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), port).close());
    // Holding this socket keeps the port taken, so the editor cannot bind it and reports NOT
    // RUNNING while still naming the port.
    try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // start replaces server; the first server was already stopped above, and stop after the test
      // handles this one.
      start(web(busy.getLocalPort()));
      assertHas(run("fearthearmor webstatus"), "NOT RUNNING. Configured port: " + busy.getLocalPort() + ".");
    }
    // port none turns the editor off, which shows as DISABLED rather than NOT RUNNING.
    assertHas(run("fearthearmor port none", "fearthearmor webstatus"), "FearTheArmor web editor: DISABLED.");
  }

  @Test
  void portCommandOpensOrTurnsOffTheEditorAndRejectsBadInput() throws Exception {
    start(LOOPBACK);
    int port = freePort();
    // The port is opened straight away and saved as web mode.
    assertHas(run("fearthearmor port " + port), "FearTheArmor web editor is listening on port " + port + ".");
    assertHas(Files.readString(config()), "mode: web", "port: " + port);
    assertHas(http(port, "GET /other HTTP/1.1\r\n\r\n"), "HTTP/1.1 404 ");
    // No argument gives the usage line, and 65536 is one past the last port.
    assertHas(run("fearthearmor port", "fearthearmor port 65536", "fearthearmor port none"), "Usage: /fearthearmor port <1-65535|none>",
        "Port must be a number from 1 to 65535, or 'none'.", "FearTheArmor web editor disabled.");
    // none also saves chest mode and port 0.
    assertHas(Files.readString(config()), "mode: chest", "port: 0");
  }

  @Test
  void aPortThatCannotBeOpenedKeepsThePreviousEditor() throws Exception {
    int port = freePort();
    start(web(port));
    try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // The busy port fails to open; the assertions that follow show the old mode, port and
      // running editor all kept.
      assertHas(run("fearthearmor port " + busy.getLocalPort()), "Port " + busy.getLocalPort() + " could not be opened.");
    }
    assertHas(Files.readString(config()), "mode: web", "port: " + port);
    assertHas(run("fearthearmor webstatus"), "RUNNING on 127.0.0.1:" + port + ".");
  }

  @Test
  void portPromptTakesTheReplyOutOfChatAndAsksAgainWhenItIsInvalid() throws Exception {
    start(LOOPBACK);
    int port = freePort();
    // A normal chat line is broadcast as <Alex> hi, the form the prompt replies must not take.
    assertHas(run("join Alex op", "chat Alex hi"), "<Alex> hi");
    // Slot 15 opens Advanced, and slot 10 closes the menu to ask for a port in chat.
    assertHas(run("as Alex fearthearmor", "click Alex 15", "click Alex 10"), "Alex closed the menu",
        "to Alex: FearTheArmor Advanced: enter an available web editor port (1-65535).");
    String reply = run("chat Alex soon", "chat Alex " + port);
    // Neither reply, the invalid "soon" nor the port number, reaches public chat.
    assertFalse(reply.contains("<Alex>"), reply);
    // After the invalid reply the prompt stays open, so the second reply is taken and the Advanced
    // menu reopens.
    assertHas(reply, "to Alex: That is not a valid port.", "to Alex: Web editor enabled on port " + port + ".", "Alex opened Advanced Settings");
    assertHas(Files.readString(config()), "mode: web", "port: " + port);
  }

  @Test
  void portPromptRefusesZeroAndPastTheLastPortAndTakesCancelAndNone() throws Exception {
    start(web(freePort()));
    run("join Alex op", "as Alex fearthearmor", "click Alex 15", "click Alex 10");
    String reply = run("chat Alex 0", "chat Alex 65536", "chat Alex CANCEL");
    // Two refusals, for 0 and 65536, split the text into three parts. Text follows the last
    // refusal, so split drops no trailing part.
    assertTrue(reply.split("That is not a valid port").length == 3, reply);
    // CANCEL ends the prompt and reopens Advanced without changing the port.
    assertHas(reply, "to Alex: Web port change cancelled.", "Alex opened Advanced Settings");
    // Clicking 10 asks again; none disables the editor and saves chest mode and port 0.
    assertHas(run("click Alex 10", "chat Alex none"), "to Alex: Web editor disabled.");
    assertHas(Files.readString(config()), "mode: chest", "port: 0");
  }

  @Test
  void openWebEditorSendsAOneTimeLinkOnTheConnectionHostOrThePublicBase() throws Exception {
    int port = freePort();
    // timeout-minutes sets the expiry quoted in the link message.
    start(web(port) + "  timeout-minutes: 5\n");
    run("join Alex op");
    assertHas(run("as Alex fearthearmor", "click Alex 15", "click Alex 11"), "Alex closed the menu",
        "to Alex: FearTheArmor editor (expires in 5 minutes):", "to Alex: http://localhost:" + port + "/edit/");
    // Inserts public-base-url right after timeout-minutes with the same indent, inside editor.
    // After reload the link uses that base, with no doubled slash.
    Files.writeString(config(), Files.readString(config()).replace("timeout-minutes: 5", "timeout-minutes: 5\n  public-base-url: https://mc.example.org/"));
    assertHas(run("fearthearmor reload", "as Alex fearthearmor", "click Alex 15", "click Alex 11"), "to Alex: https://mc.example.org/edit/");
  }

  @Test
  void webEditorShowsSavesScalesAndClosesTheLink() throws Exception {
    int port = freePort();
    start(web(port));
    run("join Alex op");
    String link = editorLink();
    // The page returns 200 and shows the fear-radius field at 10.0 with min 1, max 64 and step
    // 0.5.
    assertHas(http(port, "GET " + link + " HTTP/1.1\r\nHost: localhost\r\n\r\n"), "HTTP/1.1 200 ",
        "name=\"fear-radius\" min=\"1\" max=\"64\" step=\"0.5\" value=\"10.0\"");
    // Methods other than GET and POST get 405 with an Allow header.
    assertHas(http(port, "PUT " + link + " HTTP/1.1\r\n\r\n"), "HTTP/1.1 405 ", "Allow: GET, POST");
    // Worked: stray 90 + bogged 90 + wither 20 = 200, which scaled to 100 gives 45, 45 and 10.
    // Husk, drowned and villager at 50 each total 150, giving 33.33 each. Only ZOMBIE is checked,
    // so it becomes the whole feared list.
    assertHas(post(port, link, "fear-radius=20&skeleton-stray=90&skeleton-bogged=90&skeleton-wither=20"
        + "&zombie-husk=50&zombie-drowned=50&zombie-villager=50&mob-ZOMBIE=on"), "HTTP/1.1 200 ", "Changes saved.");
    assertHas(Files.readString(config()), "fear-radius: 20.0", "stray: 45.0", "bogged: 45.0", "wither-skeleton: 10.0", "husk: 33.33",
        "feared-mobs:\n- ZOMBIE\n");
    // The link used for the save now answers 410, so it works only once.
    assertHas(http(port, "GET " + link + " HTTP/1.1\r\n\r\n"), "HTTP/1.1 410 ");
    // A new link from the menu shows the saved 20.0.
    String page = http(port, "GET " + editorLink() + " HTTP/1.1\r\n\r\n");
    assertHas(page, "value=\"20.0\"");
    // A browser refuses to submit a number that is off its step, counted from min.
    Matcher field = Pattern.compile("min=\"([^\"]+)\" max=\"[^\"]+\" step=\"([^\"]+)\" value=\"([^\"]+)\"").matcher(page);
    while (field.find()) {
      if (field.group(2).equals("any")) continue;
      // Worked: fear-radius with min 1, step 0.5 and value 20.0 gives (20 − 1) / 0.5 = 38 steps, a
      // whole number. Fields with step any accept every value and are skipped.
      double steps = (Double.parseDouble(field.group(3)) - Double.parseDouble(field.group(1))) / Double.parseDouble(field.group(2));
      // The 1e-9 delta allows for the rounding error of dividing decimals in double arithmetic.
      assertEquals(Math.rint(steps), steps, 1e-9, field.group());
    }
  }

  @Test
  void malformedRequestsAreRefusedBeforeTheyReachTheEditor() throws Exception {
    int port = freePort();
    start(web(port));
    // A request line with no HTTP version gives 400.
    assertHas(http(port, "GET /\r\n"), "HTTP/1.1 400 ");
    // A request line of 5 + 8,188 = 8,193 characters with no line end gives 431.
    assertHas(http(port, "GET /" + "a".repeat(8_188)), "HTTP/1.1 431 ");
    // The declared body size alone is refused with 413, with no body sent.
    assertHas(http(port, "POST /edit/x HTTP/1.1\r\nContent-Length: 70000\r\n\r\n"), "HTTP/1.1 413 ");
    // A chunked body is refused with 400.
    assertHas(http(port, "POST /edit/x HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n"), "HTTP/1.1 400 ");
    // Ten bytes are promised but only three arrive before end of stream, so the 400 names the
    // short body.
    assertHas(http(port, "POST /edit/x HTTP/1.1\r\nContent-Length: 10\r\n\r\nabc"), "HTTP/1.1 400 ", "Request body ended early.");
  }

  @Test
  void onlyEnoughQualifyingArmourInACountedGameModeProtects() throws Exception {
    // Two qualifying pieces are needed, netherite does not count, and creative players are
    // ignored.
    start("minimum-armor-pieces: 2\nnetherite-armor-scares: false\nignore-creative: true\n" + LOOPBACK);
    String[][] players = {
        {"Ann", "DIAMOND_HELMET enchanted", "DIAMOND_BOOTS enchanted", "survival"},
        {"Ben", "DIAMOND_HELMET enchanted", "DIAMOND_BOOTS", "survival"},
        {"Cat", "NETHERITE_HELMET enchanted", "DIAMOND_BOOTS enchanted", "survival"},
        {"Dan", "DIAMOND_HELMET enchanted", "DIAMOND_BOOTS enchanted", "creative"},
        {"Eve", "DIAMOND_HELMET enchanted", "DIAMOND_BOOTS enchanted", "spectator"}};
    for (int index = 0; index < players.length; index++) {
      String name = players[index][0];
      // Players stand 100 blocks apart on x, and each zombie starts 5 blocks from its own player,
      // so only that player is in range.
      int x = index * 100;
      run("join " + name + " op " + x + " 64 0", "equip " + name + " " + players[index][1], "equip " + name + " " + players[index][2],
          "gamemode " + name + " " + players[index][3], "spawn ZOMBIE " + (x + 3) + " 64 4");
    }
    // Only Ann's zombie moves: Ben's unenchanted boots leave one piece, Cat's netherite helmet
    // does not count, Dan is in creative and Eve is in spectator.
    assertHas(ticks(10) + run("mobs"), "#1 ZOMBIE at 7.20 64.00 9.60", "#2 ZOMBIE at 103.00 64.00 4.00",
        "#3 ZOMBIE at 203.00 64.00 4.00", "#4 ZOMBIE at 303.00 64.00 4.00", "#5 ZOMBIE at 403.00 64.00 4.00");
  }

  @Test
  void aMobFleesTheNearestOfTwoProtectedPlayers() throws Exception {
    start(null);
    run(ALEX);
    // Bob at x 6 is 2 blocks from the zombie at x 4, while Alex is 4 blocks away; the zombie goes
    // to x -3, away from Bob and past Alex.
    run("join Bob op 6 64 0", "equip Bob DIAMOND_HELMET enchanted", "spawn ZOMBIE 4 64 0");
    assertHas(ticks(10) + run("mobs"), "#1 ZOMBIE at -3.00 64.00 0.00");
  }
}
