// Stand-in for a Paper server (see README): loads the plugin jars in plugins/, ticks 20 times a
// second and runs one console line a tick, so that a person can drive every job of the plugin.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.chat.SignedMessage;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
  final Map<String, StandInPlayer> players = new LinkedHashMap<>();
  private final StandInWorld world = new StandInWorld(this);
  private final File pluginsFolder;
  private final List<JavaPlugin> plugins = new ArrayList<>();
  private final Map<String, JavaPlugin> commands = new HashMap<>();
  private final List<Handler> handlers = new ArrayList<>();
  private final Queue<Task> newTasks = new ConcurrentLinkedQueue<>();
  private final List<Task> tasks = new ArrayList<>();
  private volatile long currentTick;
  private int waitTicks;
  private final CommandSender console = new CommandSender() {
    @Override public void sendMessage(String message) { System.out.println(message); }
    @Override public boolean hasPermission(String name) { return true; }
    @Override public String getName() { return "CONSOLE"; }
  };

  public StandInServer(File folder) {
    pluginsFolder = new File(folder, "plugins");
  }

  public static void main(String[] args) throws Exception {
    StandInServer server = new StandInServer(new File("."));
    File[] jars = server.pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"));
    if (jars != null) {
      for (File jar : jars) server.loadPlugin(jar);
    }
    BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    Thread reader = new Thread(() -> {
      try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in))) {
        for (String line = input.readLine(); line != null; line = input.readLine()) lines.add(line);
      } catch (IOException ignored) {
        // The end of input stops the server like the stop command.
      }
      lines.add("stop");
    });
    reader.setDaemon(true);
    reader.start();
    while (true) {
      long started = System.nanoTime();
      server.tick();
      if (server.waitTicks > 0) {
        server.waitTicks--;
      } else {
        String line = lines.poll();
        try {
          if (line != null && !server.console(line)) break;
        } catch (RuntimeException badLine) {
          System.out.println("Could not run '" + line + "': " + badLine);
        }
      }
      Thread.sleep(Math.max(0L, 50L - (System.nanoTime() - started) / 1_000_000L));
    }
    server.stop();
  }

  /** Reads plugin.yml from the jar (or classes folder), creates its main class and enables it. */
  public void loadPlugin(File file) throws Exception {
    URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
    Map<String, Object> description;
    try (InputStream input = loader.findResource("plugin.yml").openStream()) {
      description = new Yaml().load(input);
    }
    String name = description.get("name").toString();
    JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.get("main").toString()).getDeclaredConstructor().newInstance();
    plugin.init(this, new File(pluginsFolder, name), name);
    if (description.get("commands") instanceof Map<?, ?> declared) {
      // Only the keys under commands are registered, so a command's aliases are not, unlike in
      // Bukkit.
      for (Object command : declared.keySet()) commands.put(command.toString(), plugin);
    }
    plugins.add(plugin);
    System.out.println("[INFO] Enabling " + name + " v" + description.get("version"));
    plugin.onEnable();
  }

  public void stop() {
    for (JavaPlugin plugin : plugins) plugin.onDisable();
    plugins.clear();
  }

  /** One server tick: runs the tasks that are due, in the order they were scheduled. */
  public void tick() {
    currentTick++;
    for (Task task = newTasks.poll(); task != null; task = newTasks.poll()) tasks.add(task);
    for (Task task : List.copyOf(tasks)) {
      if (task.cancelled) {
        tasks.remove(task);
      } else if (task.nextTick <= currentTick) {
        if (task.period > 0) task.nextTick += task.period;
        else tasks.remove(task);
        task.runnable.run();
      }
    }
  }

  /** Runs one console line; false means stop. */
  public boolean console(String line) {
    String[] words = line.trim().split("\\s+");
    switch (words[0]) {
      case "" -> { }
      case "stop" -> {
        return false;
      }
      case "join" -> {
        boolean op = words.length > 2 && words[2].equals("op");
        int at = op ? 3 : 2;
        Location location = words.length >= at + 3 ? location(words, at) : new Location(world, 0, 64, 0);
        players.put(words[1], new StandInPlayer(world, words[1], op, location));
        System.out.println(words[1] + " joined the game");
      }
      case "gamemode" -> player(words[1]).gameMode = GameMode.valueOf(words[2].toUpperCase(Locale.ROOT));
      case "equip" -> {
        ItemStack item = new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT)));
        if (words.length > 3 && words[3].equals("enchanted")) item.getEnchantments().put("protection", 1);
        (words[1].startsWith("#") ? mob(words[1]) : player(words[1])).armour.equip(item);
      }
      case "as" -> {
        String commandLine = line.trim().split("\\s+", 3)[2];
        if (!dispatch(player(words[1]), commandLine)) System.out.println("Unknown command: " + commandLine);
      }
      case "menu" -> printMenu(player(words[1]));
      case "click" -> {
        StandInPlayer player = player(words[1]);
        String kind = words.length > 3 ? words[3] : "left";
        callEvent(new InventoryClickEvent(player.getOpenInventory(), player, Integer.parseInt(words[2]),
            kind.endsWith("right"), kind.startsWith("shift")));
      }
      case "drag" -> callEvent(new InventoryDragEvent(player(words[1]).getOpenInventory(), player(words[1])));
      case "chat" -> {
        String text = line.trim().split("\\s+", 3)[2];
        AsyncChatEvent event = new AsyncChatEvent(player(words[1]), SignedMessage.system(text, null));
        CompletableFuture.runAsync(() -> callEvent(event)).join();
        if (!event.isCancelled()) System.out.println("<" + words[1] + "> " + text);
      }
      case "spawn" -> {
        boolean trapped = words[words.length - 1].equals("trapped");
        int end = trapped ? words.length - 1 : words.length;
        CreatureSpawnEvent.SpawnReason reason = end > 5
            ? CreatureSpawnEvent.SpawnReason.valueOf(words[5].toUpperCase(Locale.ROOT)) : CreatureSpawnEvent.SpawnReason.NATURAL;
        StandInMob mob = (StandInMob) world.spawnEntity(location(words, 2), EntityType.valueOf(words[1].toUpperCase(Locale.ROOT)), reason);
        mob.trapped = trapped;
      }
      case "ignite" -> mob(words[1]).ignited = true;
      case "target" -> {
        StandInMob mob = mob(words[1]);
        StandInPlayer player = player(words[2]);
        if (!callEvent(new EntityTargetLivingEntityEvent(mob, player)).isCancelled()) mob.setTarget(player);
      }
      case "hit" -> callEvent(new EntityDamageByEntityEvent(player(words[1]), mob(words[2])));
      case "mobs" -> world.mobs.forEach(mob -> System.out.println(mob.describe()));
      case "wait" -> waitTicks = Integer.parseInt(words[1]);
      default -> {
        if (!dispatch(console, line)) System.out.println("Unknown command: " + line);
      }
    }
    return true;
  }

  private boolean dispatch(CommandSender sender, String commandLine) {
    String[] words = commandLine.trim().replaceFirst("^/", "").split("\\s+");
    JavaPlugin plugin = commands.get(words[0].toLowerCase(Locale.ROOT));
    if (plugin == null) return false;
    // A false result from onCommand is ignored here, whereas Bukkit would send the command's usage
    // message.
    plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
    return true;
  }

  private void printMenu(StandInPlayer player) {
    if (player.openMenu == null) {
      System.out.println(player.getName() + " has no menu open");
      return;
    }
    System.out.println(player.openMenu.title);
    for (int slot = 0; slot < player.openMenu.items.length; slot++) {
      if (player.openMenu.items[slot] == null) continue;
      ItemMeta meta = player.openMenu.items[slot].getItemMeta();
      System.out.println(slot + ": " + meta.getDisplayName() + " | " + String.join(" / ", meta.getLore()));
    }
  }

  private Location location(String[] words, int first) {
    return new Location(world, Double.parseDouble(words[first]), Double.parseDouble(words[first + 1]), Double.parseDouble(words[first + 2]));
  }

  private StandInPlayer player(String name) {
    StandInPlayer player = players.get(name);
    if (player == null) throw new IllegalArgumentException("No player named " + name);
    return player;
  }

  private StandInMob mob(String id) {
    return world.mobs.stream().filter(mob -> ("#" + mob.id).equals(id)).findFirst()
        .orElseThrow(() -> new IllegalArgumentException("No mob " + id));
  }

  /**
   * Unlike Bukkit, which matches the start of a name regardless of case, only an exact name is
   * found here, and an unknown one gives null.
   */
  public Player getPlayer(String name) {
    return players.get(name);
  }

  /** Hands the event to each handler whose parameter fits it, lowest priority first, MONITOR last. */
  public <T extends Event> T callEvent(T event) {
    for (Handler handler : handlers) {
      if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
      if (event.isCancelled() && handler.annotation().ignoreCancelled()) continue;
      try {
        handler.method().invoke(handler.listener(), event);
      } catch (InvocationTargetException failure) {
        // A failing handler stops the dispatch and throws here, whereas Bukkit logs the failure
        // and goes on to the next handler.
        throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), failure.getCause());
      } catch (IllegalAccessException failure) {
        throw new IllegalStateException(failure);
      }
    }
    return event;
  }

  @Override
  public void registerEvents(Listener listener, Plugin plugin) {
    // Only public methods are scanned, whereas Bukkit also registers handler methods the listener
    // class declares as non-public; the plugin argument is not recorded.
    for (Method method : listener.getClass().getMethods()) {
      EventHandler annotation = method.getAnnotation(EventHandler.class);
      if (annotation != null) handlers.add(new Handler(listener, method, annotation));
    }
    handlers.sort(Comparator.comparing(handler -> handler.annotation().priority()));
  }

  @Override
  public BukkitTask runTask(Plugin plugin, Runnable task) {
    // The plugin argument is ignored; Bukkit rejects a null or disabled plugin.
    return schedule(task, 1L, 0L);
  }

  @Override
  public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
    // A zero or negative period repeats every tick here; Bukkit also turns a zero period into one
    // tick but runs a task with a negative period only once.
    return schedule(task, delay, Math.max(1L, period));
  }

  /** Safe from any thread; the task first runs on the tick after it is handed in, or later. */
  private Task schedule(Runnable runnable, long delay, long period) {
    Task task = new Task(runnable, currentTick + Math.max(1L, delay), period);
    newTasks.add(task);
    return task;
  }

  @Override public PluginManager getPluginManager() { return this; }
  @Override public BukkitScheduler getScheduler() { return this; }
  @Override public Collection<? extends Player> getOnlinePlayers() { return players.values(); }

  @Override
  public Inventory createInventory(InventoryHolder owner, int size, String title) {
    // Neither the owner nor the size is checked here; Bukkit rejects a size that is not a multiple
    // of 9 from 9 to 54.
    return new StandInInventory(size, title);
  }

  private record Handler(Listener listener, Method method, EventHandler annotation) {}

  private static final class Task implements BukkitTask {
    private final Runnable runnable;
    private final long period;
    private long nextTick;
    private volatile boolean cancelled;

    private Task(Runnable runnable, long nextTick, long period) {
      this.runnable = runnable;
      this.nextTick = nextTick;
      this.period = period;
    }

    @Override
    public void cancel() {
      cancelled = true;
    }
  }
}
