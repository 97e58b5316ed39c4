/*
 * Makes chosen hostile mobs walk away from players whose equipped armour meets the configured
 * material, enchantment and piece-count rules, and can also replace or modify natural spawns with
 * variants. loadSettings copies the config into volatile fields, which the repeating fear pulse,
 * the targeting, damage and spawn listeners, and the web page builder all read. Every chest-menu
 * change and web-form save writes the config, saves it, reloads those fields and reschedules the
 * pulse. Two maps keyed by mob UUID hold short retaliation and cornered windows, and both the
 * pulse and the target listener check them before applying fear. The optional editor is a small
 * socket HTTP server whose worker threads pass each submitted form to the main thread through the
 * scheduler, wait up to ten seconds for the result, and accept only one-use random tokens from
 * editSessions.
 */
package com.openai.fearthearmor;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.chat.SignedMessage;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * FearTheArmor: feared mobs walk away from players wearing enough qualifying diamond or netherite armour.
 *
 * Default scared mobs:
 * ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER, SKELETON, STRAY, BOGGED, WITHER_SKELETON,
 * CREEPER, SPIDER, CAVE_SPIDER.
 *
 * The optional web editor only runs when a port is chosen; each edit link carries a random token
 * and closes after one save. If the chosen port cannot be opened, the previous editor settings are restored.
 */
public final class FearTheArmorPlugin extends JavaPlugin implements Listener {
  /**
   * Order matters here. populateMobsMenu lays these out in slots 10-17 and then 19-21, and
   * handleMobClick turns slots back into indices with the same layout. The list is also the
   * default feared set when feared-mobs is absent, and the set of checkboxes on the web page.
   */
  private static final List<String> KNOWN_MOBS = List.of(
      "SKELETON", "STRAY", "BOGGED", "WITHER_SKELETON", "CREEPER",
      "ZOMBIE", "HUSK", "DROWNED", "ZOMBIE_VILLAGER",
      "SPIDER", "CAVE_SPIDER"
  );

  /**
   * Zombie-type names whose spawns get the baby roll in applyVariantProperties. The instanceof
   * Zombie check there must also pass.
   */
  private static final Set<String> ZOMBIE_FAMILY = Set.of(
      "ZOMBIE", "HUSK", "DROWNED", "ZOMBIE_VILLAGER"
  );

  /**
   * 64 * 1024 = 65536 bytes. readRequest rejects a larger Content-Length with 413, and
   * handleEditorRequest checks the body length again before parsing.
   */
  private static final int MAX_FORM_BYTES = 64 * 1024;
  /**
   * One shared generator that fills the 32 token bytes for each edit link.
   */
  private static final SecureRandom SECURE_RANDOM = new SecureRandom();

  /**
   * Upper-case EntityType names matched against mob.getType().name(). loadSettings replaces the
   * whole set with an immutable copy, so readers on the web worker threads see either the old set
   * or the new one.
   */
  private volatile Set<String> fearedMobTypes = Set.of();

  /**
   * These defaults match the loadSettings fallbacks and are overwritten at enable. Clamped ranges
   * are: radius 1-64 blocks, walk-away distance 1-32 blocks, speed 0.2-2, and pulse period 2-100
   * ticks.
   */
  private volatile double fearRadius = 10.0D;
  private volatile double walkAwayDistance = 7.0D;
  private volatile double walkSpeed = 1.0D;
  private volatile long updateTicks = 10L;
  /**
   * Ranges from 1 to 4. isProtected compares this against the number of qualifying items in the
   * armour slots.
   */
  private volatile int minimumArmorPieces = 1;
  private volatile boolean requireEnchantedArmor = true;
  private volatile boolean diamondArmorScares = true;
  private volatile boolean netheriteArmorScares = true;
  private volatile boolean ignoreCreative = false;
  private volatile boolean ignoreSpectator = true;
  private volatile boolean calmCreepers = true;
  private volatile boolean mobSelfDefense = false;
  /**
   * Retaliation window after a protected player hits a feared mob, clamped to 1-60 seconds.
   */
  private volatile long selfDefenseSeconds = 5L;
  private volatile boolean armoredMobsAttack = false;
  private volatile boolean fightWhenCornered = false;
  /**
   * How long a mob with no escape path may target the player, clamped to 1-30 seconds.
   */
  private volatile long corneredAttackSeconds = 3L;

  /**
   * The chances are percentages from 0 to 100. The three zombie replacement chances are scaled so
   * their sum stays at or below 100, and so are the three skeleton ones, because
   * chooseWeightedVariant adds them up against a single roll from 0 to 100.
   */
  private volatile boolean spawnVariantsEnabled = false;
  private volatile boolean spawnVariantsNaturalOnly = true;
  private volatile double babyZombieChance = 5.0D;
  private volatile double zombieHuskChance = 0.0D;
  private volatile double zombieDrownedChance = 0.0D;
  private volatile double zombieVillagerChance = 0.0D;
  private volatile double skeletonStrayChance = 0.0D;
  private volatile double skeletonBoggedChance = 0.0D;
  private volatile double skeletonWitherChance = 0.0D;
  private volatile double spiderCaveChance = 0.0D;
  private volatile double chargedCreeperChance = 0.0D;

  /**
   * Holds the repeating pulse task. scheduleFearTask replaces it, and onDisable cancels it and
   * sets it back to null.
   */
  private BukkitTask fearTask;

  /**
   * Maps a mob UUID to the player it may attack and the expiry time in milliseconds. While an
   * entry is live, fear is skipped only for that mob and player pair. runFearPulse prunes expired
   * entries, and stateMatches checks expiry itself for reads between pulses.
   */
  private final Map<UUID, DefenseState> defenseStates = new ConcurrentHashMap<>();
  /**
   * Has the same shape as defenseStates, but is filled by markCorneredAttack when walkAway finds
   * no path.
   */
  private final Map<UUID, DefenseState> corneredStates = new ConcurrentHashMap<>();

  /**
   * Stays null unless web mode is on, a port is set and the socket bound successfully. Callers
   * test isRunning before offering links.
   */
  private SimpleHttpServer editorServer;
  /**
   * Set by loadSettings. The mode is only ever "web" or "chest", and a port of 0 means no port.
   */
  private String editorMode = "chest";
  private String editorBindAddress = "0.0.0.0";
  private int editorPort = 0;
  private String editorPublicBaseUrl = "";
  private long editorTimeoutMinutes = 30L;
  /**
   * Maps each link token to its session. A POST removes the token so each link is used once.
   * Expired entries are dropped when they are met, and the whole map is cleared whenever the
   * server stops, starts again or changes port.
   */
  private final Map<String, EditSession> editSessions = new ConcurrentHashMap<>();
  /**
   * Lists players whose next chat line is read as a port answer instead of being broadcast.
   * onPortPromptChat removes the entry on that first message.
   */
  private final Map<UUID, PortPrompt> pendingPortPrompts = new ConcurrentHashMap<>();
  /**
   * Keeps the exact Inventory object and menu kind per player. Clicks are intercepted only when
   * the viewed top inventory is this same instance.
   */
  private final Map<UUID, Inventory> openSettingsMenus = new ConcurrentHashMap<>();
  private final Map<UUID, MenuKind> openMenuKinds = new ConcurrentHashMap<>();

  @Override
  public void onEnable() {
    // Runs in order: default config is written, migration rewrites legacy keys, then loadSettings
    // reads the result. The pulse needs updateTicks from loadSettings, and the editor start needs
    // editorMode and editorPort.
    saveDefaultConfig();
    migrateOldConfig();
    loadSettings();
    getServer().getPluginManager().registerEvents(this, this);
    scheduleFearTask();
    startEditorServer();
    getLogger().info("FearTheArmor 1.3.0 enabled. /fearthearmor edit opens the chest settings UI; web editing is optional under Advanced.");
  }

  @Override
  public void onDisable() {
    // Cancelling the task and closing the server stops the pulse and releases the port. Clearing
    // the maps discards tokens, prompts, open menus and per-mob windows.
    if (fearTask != null) {
      fearTask.cancel();
      fearTask = null;
    }
    stopEditorServer();
    editSessions.clear();
    pendingPortPrompts.clear();
    defenseStates.clear();
    corneredStates.clear();
    openSettingsMenus.clear();
    openMenuKinds.clear();
  }

  /**
   * Changes are saved only when at least one of the three rules below fired, so an up-to-date
   * config is never rewritten at startup.
   */
  private void migrateOldConfig() {
    boolean changed = false;
    // A missing or older ui-version is stamped 2 and forced to chest mode with port 0. Any web
    // editor setup therefore stays off until a port is chosen again.
    if (getConfig().getLong("editor.ui-version", 0L) < 2L) {
      getConfig().set("editor.ui-version", 2);
      getConfig().set("editor.mode", "chest");
      getConfig().set("editor.port", 0);
      changed = true;
    }
    String existingEditorMode = getConfig().getString("editor.mode", "chest");
    // The old "ask" mode value, or a null mode, becomes chest.
    if (existingEditorMode == null || existingEditorMode.equalsIgnoreCase("ask")) {
      getConfig().set("editor.mode", "chest");
      changed = true;
    }
    if (!getConfig().contains("minimum-armor-pieces")) {
      // Applies only while minimum-armor-pieces is absent. For example, require-full-set: true
      // becomes 4, and false or missing becomes 1. Later menu or web saves delete
      // require-full-set.
      int migratedMinimum = getConfig().getBoolean("require-full-set", false) ? 4 : 1;
      getConfig().set("minimum-armor-pieces", migratedMinimum);
      changed = true;
    }
    if (changed) saveConfig();
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    // Empty arguments or "edit" fall through to the settings menu. Every other subcommand checks
    // its own permission, and every branch returns true.
    if (args.length != 0 && !args[0].equalsIgnoreCase("edit")) {
      if (args[0].equalsIgnoreCase("reload")) {
        if (!sender.hasPermission("fearthearmor.reload")) {
          sender.sendMessage("You do not have permission to reload FearTheArmor.");
          return true;
        }
        // Reads the file from disk again, migrates it, reloads the fields and reschedules with the
        // possibly new period. It then restarts the editor, which also drops all tokens and
        // pending port prompts.
        reloadConfig();
        migrateOldConfig();
        loadSettings();
        scheduleFearTask();
        restartEditorServer();
        sender.sendMessage("FearTheArmor reloaded.");
        return true;
      }
      if (args[0].equalsIgnoreCase("webstatus")) {
        if (!sender.hasPermission("fearthearmor.edit")) {
          sender.sendMessage("You do not have permission to inspect the FearTheArmor web editor.");
          return true;
        }
        sendWebStatus(sender);
        return true;
      }
      if (args[0].equalsIgnoreCase("port")) {
        if (!sender.hasPermission("fearthearmor.edit")) {
          sender.sendMessage("You do not have permission to edit FearTheArmor.");
          return true;
        }
        if (args.length < 2) {
          sender.sendMessage("Usage: /" + label + " port <1-65535|none>");
          return true;
        }
        applyPortCommand(sender, args[1]);
        return true;
      }
      // Reached for any unknown subcommand.
      sender.sendMessage("FearTheArmor: /" + label + " edit, /" + label + " reload, or /" + label + " webstatus");
      return true;
    }

    if (!sender.hasPermission("fearthearmor.edit")) {
      sender.sendMessage("You do not have permission to edit FearTheArmor.");
      return true;
    }

    // Consoles get a text explanation here. Players get the MAIN chest menu.
    openSettings(sender);
    return true;
  }

  private void loadSettings() {
    // Out-of-range numbers are pulled to the nearest bound, and the double clamp maps NaN or
    // infinity to the minimum. For example, a fear-radius of 100 loads as 64, and NaN loads as 1.
    fearRadius = clamp(getConfig().getDouble("fear-radius", 10.0D), 1.0D, 64.0D);
    walkAwayDistance = clamp(getConfig().getDouble("walk-away-distance", 7.0D), 1.0D, 32.0D);
    walkSpeed = clamp(getConfig().getDouble("walk-speed", 1.0D), 0.2D, 2.0D);
    updateTicks = clamp(getConfig().getLong("update-ticks", 10L), 2L, 100L);
    // The cast is exact because the value is already limited to 1-4.
    minimumArmorPieces = (int) clamp(getConfig().getLong("minimum-armor-pieces", 1L), 1L, 4L);
    requireEnchantedArmor = getConfig().getBoolean("require-enchanted-armor", true);
    diamondArmorScares = getConfig().getBoolean("diamond-armor-scares", true);
    netheriteArmorScares = getConfig().getBoolean("netherite-armor-scares", true);
    ignoreCreative = getConfig().getBoolean("ignore-creative", false);
    ignoreSpectator = getConfig().getBoolean("ignore-spectator", true);
    calmCreepers = getConfig().getBoolean("calm-creepers", true);
    mobSelfDefense = getConfig().getBoolean("mob-behavior.self-defense", false);
    selfDefenseSeconds = clamp(getConfig().getLong("mob-behavior.self-defense-seconds", 5L), 1L, 60L);
    armoredMobsAttack = getConfig().getBoolean("mob-behavior.armored-mobs-attack", false);
    fightWhenCornered = getConfig().getBoolean("mob-behavior.fight-when-cornered", false);
    corneredAttackSeconds = clamp(getConfig().getLong("mob-behavior.cornered-attack-seconds", 3L), 1L, 30L);

    Set<String> loadedMobs = new HashSet<>();
    // If the key is absent, all known mobs are feared. If it is present, exactly its entries are
    // used, upper-cased, so an empty list means no mob is scared. Names outside KNOWN_MOBS are
    // kept and match any Mob whose type name equals them.
    if (!getConfig().contains("feared-mobs")) {
      loadedMobs.addAll(KNOWN_MOBS);
    } else {
      for (String rawMob : getConfig().getStringList("feared-mobs")) {
        loadedMobs.add(rawMob.toUpperCase(Locale.ROOT));
      }
    }
    // The immutable copy is published in one volatile write, so the pulse never iterates a set
    // that is still being filled.
    fearedMobTypes = Set.copyOf(loadedMobs);

    spawnVariantsEnabled = getConfig().getBoolean("spawn-variants.enabled", false);
    spawnVariantsNaturalOnly = getConfig().getBoolean("spawn-variants.natural-only", true);
    babyZombieChance = chance("spawn-variants.zombie.baby", 5.0D);
    zombieHuskChance = chance("spawn-variants.zombie.husk", 0.0D);
    zombieDrownedChance = chance("spawn-variants.zombie.drowned", 0.0D);
    zombieVillagerChance = chance("spawn-variants.zombie.zombie-villager", 0.0D);
    skeletonStrayChance = chance("spawn-variants.skeleton.stray", 0.0D);
    skeletonBoggedChance = chance("spawn-variants.skeleton.bogged", 0.0D);
    skeletonWitherChance = chance("spawn-variants.skeleton.wither-skeleton", 0.0D);
    spiderCaveChance = chance("spawn-variants.spider.cave-spider", 0.0D);
    chargedCreeperChance = chance("spawn-variants.creeper.charged", 0.0D);
    // Runs after all six group chances are loaded, because the scaling needs each group's total.
    normalizeVariantGroupsInMemory();

    String configuredEditorMode = getConfig().getString("editor.mode", "chest");
    // Trimmed and compared without case, so " Web " selects web mode. Any other value, including
    // null, selects chest.
    editorMode = (configuredEditorMode == null ? "chest" : configuredEditorMode.trim().toLowerCase(Locale.ROOT)).equals("web") ? "web" : "chest";
    String bindAddress = getConfig().getString("editor.bind-address", "0.0.0.0");
    editorBindAddress = bindAddress == null || bindAddress.isBlank() ? "0.0.0.0" : bindAddress.trim();
    long configuredPort = getConfig().getLong("editor.port", 0L);
    // Ports outside 1-65535, including 0, become 0, which startEditorServer treats as disabled.
    editorPort = configuredPort >= 1L && configuredPort <= 65535L ? (int) configuredPort : 0;
    // Limits link lifetime to between 1 and 120 minutes.
    editorTimeoutMinutes = clamp(getConfig().getLong("editor.timeout-minutes", 30L), 1L, 120L);
    String publicBaseUrl = getConfig().getString("editor.public-base-url", "");
    // When this is non-blank, resolveEditorBaseUrl uses it verbatim ahead of any detected host.
    editorPublicBaseUrl = publicBaseUrl == null ? "" : publicBaseUrl.trim();
  }

  /**
   * Reads a percentage and clamps it, so 150 becomes 100, -3 becomes 0, and NaN becomes 0.
   */
  private double chance(String path, double defaultValue) {
    return clamp(getConfig().getDouble(path, defaultValue), 0.0D, 100.0D);
  }

  /**
   * Scales a group only when its total exceeds 100. For example, husk 80, drowned 40 and villager
   * 0 total 120, so each is multiplied by 100/120 to give 66.67, 33.33 and 0. Only the fields
   * change; the config keeps the raw numbers.
   */
  private void normalizeVariantGroupsInMemory() {
    double zombieTotal = zombieHuskChance + zombieDrownedChance + zombieVillagerChance;
    if (zombieTotal > 100.0D) {
      double scale = 100.0D / zombieTotal;
      zombieHuskChance *= scale;
      zombieDrownedChance *= scale;
      zombieVillagerChance *= scale;
    }

    double skeletonTotal = skeletonStrayChance + skeletonBoggedChance + skeletonWitherChance;
    if (skeletonTotal > 100.0D) {
      double scale = 100.0D / skeletonTotal;
      skeletonStrayChance *= scale;
      skeletonBoggedChance *= scale;
      skeletonWitherChance *= scale;
    }
  }

  private void scheduleFearTask() {
    // Cancelling first keeps a single pulse running. The new timer starts after 1 tick and repeats
    // every updateTicks, so a changed period takes effect immediately.
    if (fearTask != null) fearTask.cancel();
    fearTask = getServer().getScheduler().runTaskTimer(this, this::runFearPulse, 1L, updateTicks);
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void onMobTargetsPlayer(EntityTargetLivingEntityEvent event) {
    // Only Mob entities aiming at players are handled. Other living targets pass through
    // untouched.
    if (!(event.getEntity() instanceof Mob mob) || !(event.getTarget() instanceof Player player)) return;
    // Stops when the mob type is not feared, the player lacks enough qualifying armour, or a
    // defense, cornered or armoured-mob exemption applies to this pair.
    if (!isFearedMob(mob) || !isProtected(player) || isFearExemptFor(mob, player)) return;

    // The retreat is attempted first, because its result decides whether the target change is
    // blocked.
    boolean movedAway = walkAway(mob, player);
    // If a path started, or cornered fighting is off, the target is blocked and cleared, and an
    // ignited creeper is defused.
    if (movedAway || !fightWhenCornered) {
      event.setCancelled(true);
      mob.setTarget(null);
      calmCreeper(mob);
    } else {
      // The event is left alone so the mob targets the player. The cornered window then exempts
      // this pair from fear for corneredAttackSeconds.
      markCorneredAttack(mob, player);
    }
  }

  /**
   * MONITOR together with ignoreCancelled means only hits that no other listener cancelled open a
   * retaliation window.
   */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onProtectedPlayerHitsMob(EntityDamageByEntityEvent event) {
    if (!mobSelfDefense || !(event.getDamager() instanceof Player player) || !(event.getEntity() instanceof Mob mob)) return;
    if (!isFearedMob(mob) || !isProtected(player)) return;
    // For example, with 5 seconds the window ends 5000 ms from now. A second hit replaces the
    // entry, moves the expiry and may switch it to a different player.
    long expiresAt = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(selfDefenseSeconds);
    defenseStates.put(mob.getUniqueId(), new DefenseState(player.getUniqueId(), expiresAt));
    mob.setTarget(player);
  }

  /**
   * Runs on the main thread every updateTicks. Each feared mob near any protected player is
   * steered away from the nearest such player.
   */
  private void runFearPulse() {
    long now = System.currentTimeMillis();
    // Expired windows are dropped first so they cannot exempt anyone during this pulse.
    defenseStates.entrySet().removeIf(entry -> entry.getValue().expiresAtMillis() <= now);
    corneredStates.entrySet().removeIf(entry -> entry.getValue().expiresAtMillis() <= now);

    Map<Mob, FearTarget> targetsToUpdate = new HashMap<>();
    // Comparing squared distances avoids a square root per mob.
    double radiusSquared = fearRadius * fearRadius;

    for (Player player : getServer().getOnlinePlayers()) {
      if (!isProtected(player)) continue;
      Location playerLocation = player.getLocation();
      // getNearbyEntities searches a box whose corners reach beyond the radius. The distance check
      // below narrows the result to a sphere.
      for (Entity entity : player.getWorld().getNearbyEntities(playerLocation, fearRadius, fearRadius, fearRadius)) {
        if (!(entity instanceof Mob mob) || !isFearedMob(mob) || mob.isDead() || !mob.isValid()) continue;
        if (isFearExemptFor(mob, player)) continue;
        double distanceSquared = mob.getLocation().distanceSquared(playerLocation);
        // For example, with radius 10 a mob offset (8, 8, 0) lies inside the box but has distance²
        // 128 > 100, so it is skipped.
        if (distanceSquared > radiusSquared) continue;
        FearTarget existing = targetsToUpdate.get(mob);
        // The nearest protected player wins. A mob 3 blocks from A (9) and 6 from B (36) flees A.
        if (existing == null || distanceSquared < existing.distanceSquared()) {
          targetsToUpdate.put(mob, new FearTarget(player, distanceSquared));
        }
      }
    }

    for (Map.Entry<Mob, FearTarget> entry : targetsToUpdate.entrySet()) {
      Mob mob = entry.getKey();
      Player player = entry.getValue().player();
      // Exemption is checked again for the chosen player before the mob is touched.
      if (isFearExemptFor(mob, player)) continue;
      // Clearing the target and defusing come before the path attempt on every pulse, so a mob
      // that reacquired the player is reset each time.
      mob.setTarget(null);
      calmCreeper(mob);
      boolean moved = walkAway(mob, player);
      // If no path started and cornered fighting is on, the window is recorded and the target
      // forced. Later pulses and target events then skip this pair until it expires.
      if (!moved && fightWhenCornered) {
        markCorneredAttack(mob, player);
        mob.setTarget(player);
      }
    }
  }

  /**
   * Uses the enum constant name, for example ZOMBIE_VILLAGER, to match the upper-case names in
   * fearedMobTypes.
   */
  private boolean isFearedMob(Mob mob) {
    return fearedMobTypes.contains(mob.getType().name());
  }

  private boolean isProtected(Player player) {
    // Game-mode exclusions are checked first, so an ignored player never counts as protected
    // whatever armour they wear.
    if (ignoreSpectator && player.getGameMode() == GameMode.SPECTATOR) return false;
    if (ignoreCreative && player.getGameMode() == GameMode.CREATIVE) return false;
    int qualifyingPieces = 0;
    // Counts items in the armour slots only. For example, with a minimum of 2 and enchantment
    // required, an enchanted diamond helmet plus unenchanted netherite boots count as 1, so the
    // player is not protected.
    for (ItemStack item : player.getInventory().getArmorContents()) {
      if (isQualifyingArmor(item)) qualifyingPieces++;
    }
    return qualifyingPieces >= minimumArmorPieces;
  }

  /**
   * Decides by material name. NETHERITE_BOOTS passes, while DIAMOND_SWORD or DIAMOND_HORSE_ARMOR
   * fail the suffix test even when placed in an armour slot.
   */
  private boolean isQualifyingArmor(ItemStack item) {
    if (item == null || item.getType().isAir()) return false;
    String material = item.getType().name();
    boolean diamond = material.startsWith("DIAMOND_");
    boolean netherite = material.startsWith("NETHERITE_");
    if (!((diamond && diamondArmorScares) || (netherite && netheriteArmorScares))) return false;
    boolean armorPart = material.endsWith("_HELMET")
        || material.endsWith("_CHESTPLATE")
        || material.endsWith("_LEGGINGS")
        || material.endsWith("_BOOTS");
    if (!armorPart) return false;
    // With requireEnchantedArmor off, any diamond or netherite armour piece counts. With it on,
    // the item's own enchantment map must be non-empty.
    return !requireEnchantedArmor || !item.getEnchantments().isEmpty();
  }

  /**
   * The armoured-mob exemption applies to every player. Defense and cornered windows exempt the
   * mob only from the player stored in them.
   */
  private boolean isFearExemptFor(Mob mob, Player player) {
    if (armoredMobsAttack && mobHasArmor(mob)) return true;
    DefenseState activeDefense = defenseStates.get(mob.getUniqueId());
    if (stateMatches(activeDefense, player)) return true;
    DefenseState activeCornered = corneredStates.get(mob.getUniqueId());
    return stateMatches(activeCornered, player);
  }

  /**
   * Expiry is checked here as well, because the maps are pruned only at the start of each pulse
   * and entries may be a few ticks stale.
   */
  private boolean stateMatches(DefenseState state, Player player) {
    return state != null
        && state.expiresAtMillis() > System.currentTimeMillis()
        && state.playerId().equals(player.getUniqueId());
  }

  /**
   * Any non-air item in a head, chest, legs or feet slot counts, whatever its material. A mob
   * without equipment counts as unarmoured.
   */
  private boolean mobHasArmor(Mob mob) {
    EntityEquipment equipment = mob.getEquipment();
    if (equipment == null) return false;
    return isWorn(equipment.getHelmet())
        || isWorn(equipment.getChestplate())
        || isWorn(equipment.getLeggings())
        || isWorn(equipment.getBoots());
  }

  private boolean isWorn(ItemStack item) {
    return item != null && !item.getType().isAir();
  }

  private void calmCreeper(Mob mob) {
    // Only an already ignited creeper is changed, and only while calmCreepers is on.
    if (calmCreepers && mob instanceof Creeper creeper && creeper.isIgnited()) {
      creeper.setIgnited(false);
    }
  }

  /**
   * Picks a point walkAwayDistance blocks away along the horizontal line from the player through
   * the mob, keeping the mob's Y. For example, mob (3, 64, 4), player (0, 64, 0) and distance 7
   * give length 5 and a target of (7.2, 64, 9.6).
   */
  private boolean walkAway(Mob mob, Player player) {
    Location mobLocation = mob.getLocation();
    Location playerLocation = player.getLocation();
    double dx = mobLocation.getX() - playerLocation.getX();
    double dz = mobLocation.getZ() - playerLocation.getZ();
    double horizontalLength = Math.sqrt(dx * dx + dz * dz);
    // When the two positions almost coincide there is no direction to flee, so a random unit
    // direction is used instead.
    if (horizontalLength < 0.001D) {
      double angle = Math.random() * Math.PI * 2.0D;
      dx = Math.cos(angle);
      dz = Math.sin(angle);
      horizontalLength = 1.0D;
    }
    Location escapeLocation = mobLocation.clone().add(
        dx / horizontalLength * walkAwayDistance,
        0.0D,
        dz / horizontalLength * walkAwayDistance
    );
    // Returns the pathfinder's result. False means no path could be started, and callers treat
    // that as cornered.
    return mob.getPathfinder().moveTo(escapeLocation, walkSpeed);
  }

  private void markCorneredAttack(Mob mob, Player player) {
    // For example, 3 seconds gives an expiry 3000 ms from now. It overwrites any earlier cornered
    // entry for this mob, whichever player that entry named.
    long expiresAt = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(corneredAttackSeconds);
    corneredStates.put(mob.getUniqueId(), new DefenseState(player.getUniqueId(), expiresAt));
  }

  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
  public void onCreatureSpawn(CreatureSpawnEvent event) {
    // With variants off, vanilla spawns are left exactly as they are.
    if (!spawnVariantsEnabled) return;
    CreatureSpawnEvent.SpawnReason reason = event.getSpawnReason();
    // CUSTOM spawns are always skipped, even with natural-only off. This is what stops the
    // replacements from replaceSpawn being rolled again.
    if (reason == CreatureSpawnEvent.SpawnReason.CUSTOM) return;
    if (spawnVariantsNaturalOnly && reason != CreatureSpawnEvent.SpawnReason.NATURAL) return;

    LivingEntity spawned = event.getEntity();
    String spawnType = spawned.getType().name();
    // A ZOMBIE that is not replaced falls through to applyVariantProperties for the baby roll. A
    // replaced one gets its properties inside replaceSpawn.
    if (spawnType.equals("ZOMBIE")) {
      String replacement = chooseWeightedVariant(
          new String[]{"HUSK", "DROWNED", "ZOMBIE_VILLAGER"},
          new double[]{zombieHuskChance, zombieDrownedChance, zombieVillagerChance}
      );
      if (replacement != null) {
        replaceSpawn(event, replacement);
        return;
      }
    } else if (spawnType.equals("SKELETON")) {
      String replacement = chooseWeightedVariant(
          new String[]{"STRAY", "BOGGED", "WITHER_SKELETON"},
          new double[]{skeletonStrayChance, skeletonBoggedChance, skeletonWitherChance}
      );
      if (replacement != null) {
        replaceSpawn(event, replacement);
        return;
      }
    } else if (spawnType.equals("SPIDER") && rollPercent(spiderCaveChance)) {
      replaceSpawn(event, "CAVE_SPIDER");
      return;
    }

    applyVariantProperties(spawned);
  }

  /**
   * Cancels the original spawn and puts the chosen type at the same location with reason CUSTOM. A
   * name that EntityType lacks is logged, and the original spawn then proceeds without variant
   * properties.
   */
  private void replaceSpawn(CreatureSpawnEvent event, String typeName) {
    LivingEntity original = event.getEntity();
    World world = original.getWorld();
    Location location = original.getLocation();
    EntityType type;
    try {
      type = EntityType.valueOf(typeName);
    } catch (IllegalArgumentException missingType) {
      getLogger().warning("Unknown variant EntityType: " + typeName);
      return;
    }

    event.setCancelled(true);
    // Because of the CUSTOM reason, onCreatureSpawn ignores this entity, so its properties are
    // applied directly below.
    Entity replacementEntity = world.spawnEntity(location, type, CreatureSpawnEvent.SpawnReason.CUSTOM);
    if (replacementEntity instanceof LivingEntity replacement) {
      applyVariantProperties(replacement);
    }
  }

  /**
   * setBaby and setPowered receive the roll whether it hits or misses. A 0% baby chance therefore
   * makes every handled zombie-family spawn adult, and a missed creeper roll sets powered to
   * false.
   */
  private void applyVariantProperties(LivingEntity entity) {
    String entityType = entity.getType().name();
    if (ZOMBIE_FAMILY.contains(entityType) && entity instanceof Zombie zombie) {
      zombie.setBaby(rollPercent(babyZombieChance));
    }
    if (entity instanceof Creeper creeper) {
      creeper.setPowered(rollPercent(chargedCreeperChance));
    }
  }

  /**
   * Walks a cumulative sum against a single roll. For chances 20, 30 and 0, a roll of 15 gives
   * HUSK, 35 gives DROWNED, and 70 gives null, which keeps the original mob. A zero weight is
   * never chosen.
   */
  private String chooseWeightedVariant(String[] variants, double[] chances) {
    double roll = Math.random() * 100.0D;
    double running = 0.0D;
    for (int index = 0; index < variants.length; index++) {
      running += chances[index];
      if (roll < running) return variants[index];
    }
    return null;
  }

  private boolean rollPercent(double chance) {
    // A chance of 0 is always false. A chance of 100 is always true, because the roll is below
    // 100. A chance of 25 is true for about a quarter of calls.
    return chance > 0.0D && Math.random() * 100.0D < chance;
  }

  private void openSettings(CommandSender sender) {
    if (sender instanceof Player player) {
      openMenu(player, MenuKind.MAIN);
      return;
    }
    sender.sendMessage("FearTheArmor's settings are an in-game chest UI. Run /fearthearmor edit as an operator in Minecraft.");
    sender.sendMessage("The optional web editor can still be managed with /fearthearmor webstatus or the Advanced menu.");
  }

  /**
   * Sizes are row multiples of 9 (27, 45, 54). The inventory and its kind are recorded before
   * opening so that the very first click is recognised. Each call builds a new inventory,
   * replacing the tracked one.
   */
  private void openMenu(Player player, MenuKind kind) {
    int size = switch (kind) {
      case MAIN, ADVANCED -> 27;
      case FEAR, BEHAVIOR, MOBS -> 45;
      case SPAWN -> 54;
    };
    Inventory inventory = getServer().createInventory(null, size, menuTitle(kind));
    populateMenu(inventory, kind);
    openSettingsMenus.put(player.getUniqueId(), inventory);
    openMenuKinds.put(player.getUniqueId(), kind);
    player.openInventory(inventory);
  }

  private String menuTitle(MenuKind kind) {
    return switch (kind) {
      case MAIN -> "FearTheArmor Settings";
      case FEAR -> "Fear & Armour";
      case BEHAVIOR -> "Mob Behaviour";
      case MOBS -> "Feared Mobs";
      case SPAWN -> "Spawn Variants";
      case ADVANCED -> "Advanced Settings";
    };
  }

  private void populateMenu(Inventory inventory, MenuKind kind) {
    // Clearing first lets a changed menu be redrawn in place after a click without reopening it.
    inventory.clear();
    switch (kind) {
      case MAIN -> populateMainMenu(inventory);
      case FEAR -> populateFearMenu(inventory);
      case BEHAVIOR -> populateBehaviorMenu(inventory);
      case MOBS -> populateMobsMenu(inventory);
      case SPAWN -> populateSpawnMenu(inventory);
      case ADVANCED -> populateAdvancedMenu(inventory);
    }
  }

  /**
   * These slots must match handleMainClick, and slot 22 must match the close check in
   * handleNavigationClick.
   */
  private void populateMainMenu(Inventory inventory) {
    inventory.setItem(10, settingItem(Material.NETHERITE_CHESTPLATE, "Fear & Armour", "Fear radius, movement and what armour activates fear."));
    inventory.setItem(11, settingItem(Material.IRON_SWORD, "Mob Behaviour", "Self defense, armored mobs, cornered behavior and creepers."));
    inventory.setItem(12, settingItem(Material.ZOMBIE_SPAWN_EGG, "Feared Mobs", "Choose exactly which mobs are scared."));
    inventory.setItem(13, settingItem(Material.SPAWNER, "Spawn Variants", "Custom chances for baby zombies, husks, strays, charged creepers and more."));
    inventory.setItem(15, settingItem(Material.COMPARATOR, "Advanced", "Optional web editor port and diagnostics."));
    inventory.setItem(22, settingItem(Material.BARRIER, "Close", "Close the settings menu.") );
  }

  /**
   * Slots must match handleFearClick. Back at 36 and close at 44 are shared with the behaviour and
   * mob menus.
   */
  private void populateFearMenu(Inventory inventory) {
    inventory.setItem(10, numericItem(Material.COMPASS, "Fear Radius", fearRadius, " blocks", "+1 / -1", "Shift: 5"));
    inventory.setItem(11, numericItem(Material.LEATHER_BOOTS, "Walk Away Distance", walkAwayDistance, " blocks", "+1 / -1", "Shift: 5"));
    inventory.setItem(12, numericItem(Material.SUGAR, "Walk Speed", walkSpeed, "x", "+0.05 / -0.05", "Shift: 0.25"));
    inventory.setItem(13, settingItem(Material.CLOCK, "Path Update: " + updateTicks + " ticks", "Left: +1", "Right: -1", "Shift: change by 10"));
    inventory.setItem(19, settingItem(Material.IRON_CHESTPLATE, "Minimum Armour Pieces: " + minimumArmorPieces, "How many qualifying equipped pieces are needed.", "Left: +1", "Right: -1"));
    inventory.setItem(20, toggleItem(Material.ENCHANTED_BOOK, "Require Enchantment", requireEnchantedArmor, "ON = armour only counts if the piece has at least one enchantment."));
    inventory.setItem(21, toggleItem(Material.DIAMOND_CHESTPLATE, "Diamond Armour Scares", diamondArmorScares, "Allow enchanted diamond armour to activate fear."));
    inventory.setItem(22, toggleItem(Material.NETHERITE_CHESTPLATE, "Netherite Armour Scares", netheriteArmorScares, "Allow enchanted netherite armour to activate fear."));
    inventory.setItem(36, backItem());
    inventory.setItem(44, closeItem());
  }

  /**
   * Slots must match handleBehaviorClick.
   */
  private void populateBehaviorMenu(Inventory inventory) {
    inventory.setItem(10, toggleItem(Material.SHIELD, "Mob Self Defense", mobSelfDefense, "If a protected player hits a scared mob, it may fight back temporarily."));
    inventory.setItem(11, settingItem(Material.CLOCK, "Self Defense Time: " + selfDefenseSeconds + "s", "How long retaliation lasts.", "Left: +1", "Right: -1", "Shift: change by 5"));
    inventory.setItem(12, toggleItem(Material.IRON_CHESTPLATE, "Mobs With Armor Attack", armoredMobsAttack, "ON = feared mobs wearing any armour ignore fear and attack normally."));
    inventory.setItem(13, toggleItem(Material.IRON_SWORD, "Fight When Cornered", fightWhenCornered, "If no escape path can be found, the mob may fight briefly."));
    inventory.setItem(14, settingItem(Material.CLOCK, "Cornered Fight Time: " + corneredAttackSeconds + "s", "How long a cornered mob may attack.", "Left: +1", "Right: -1", "Shift: change by 5"));
    inventory.setItem(15, toggleItem(Material.GUNPOWDER, "Calm Creepers", calmCreepers, "Disarm a creeper when fear takes control of it."));
    inventory.setItem(16, toggleItem(Material.CRAFTING_TABLE, "Ignore Creative", ignoreCreative, "ON = Creative players do not scare mobs."));
    inventory.setItem(17, toggleItem(Material.ENDER_EYE, "Ignore Spectator", ignoreSpectator, "ON = Spectator players do not scare mobs."));
    inventory.setItem(36, backItem());
    inventory.setItem(44, closeItem());
  }

  /**
   * Eleven mobs fill slots 10-17, skip slot 18 at the left edge of the next row, and continue at
   * 19-21. handleMobClick inverts exactly this layout.
   */
  private void populateMobsMenu(Inventory inventory) {
    int slot = 10;
    for (String mobType : KNOWN_MOBS) {
      if (slot == 18) slot = 19;
      inventory.setItem(slot++, mobToggleItem(mobType));
    }
    inventory.setItem(36, backItem());
    inventory.setItem(44, closeItem());
  }

  /**
   * Slots must match handleSpawnClick. This 54-slot menu puts back at 45 and close at 53.
   */
  private void populateSpawnMenu(Inventory inventory) {
    inventory.setItem(10, toggleItem(Material.SPAWNER, "Custom Variant Spawns", spawnVariantsEnabled, "OFF leaves vanilla spawning completely unchanged."));
    inventory.setItem(11, toggleItem(Material.GRASS_BLOCK, "Natural Spawns Only", spawnVariantsNaturalOnly, "ON = only natural creature spawns are modified."));

    inventory.setItem(19, chanceItem(Material.ZOMBIE_SPAWN_EGG, "Baby Zombie Family", babyZombieChance, "Exact baby chance for zombie-family mobs while custom variants are enabled."));
    inventory.setItem(20, chanceItem(Material.HUSK_SPAWN_EGG, "Zombie -> Husk", zombieHuskChance, "Replacement chance for a base Zombie."));
    inventory.setItem(21, chanceItem(Material.DROWNED_SPAWN_EGG, "Zombie -> Drowned", zombieDrownedChance, "Replacement chance for a base Zombie."));
    inventory.setItem(22, chanceItem(Material.ZOMBIE_VILLAGER_SPAWN_EGG, "Zombie -> Zombie Villager", zombieVillagerChance, "Replacement chance for a base Zombie."));

    inventory.setItem(28, chanceItem(Material.STRAY_SPAWN_EGG, "Skeleton -> Stray", skeletonStrayChance, "Replacement chance for a base Skeleton."));
    inventory.setItem(29, chanceItem(Material.BOGGED_SPAWN_EGG, "Skeleton -> Bogged", skeletonBoggedChance, "Replacement chance for a base Skeleton."));
    inventory.setItem(30, chanceItem(Material.WITHER_SKELETON_SPAWN_EGG, "Skeleton -> Wither Skeleton", skeletonWitherChance, "Replacement chance for a base Skeleton. Can create Wither Skeletons outside the Nether."));

    inventory.setItem(37, chanceItem(Material.CAVE_SPIDER_SPAWN_EGG, "Spider -> Cave Spider", spiderCaveChance, "Replacement chance for a base Spider."));
    inventory.setItem(38, chanceItem(Material.CREEPER_SPAWN_EGG, "Charged Creeper", chargedCreeperChance, "Chance that a Creeper spawns powered."));

    inventory.setItem(40, settingItem(Material.BOOK, "Chance Controls", "Left click: +1%", "Right click: -1%", "Shift-click: change by 5%", "Zombie and Skeleton replacement groups are capped at a combined 100%."));
    inventory.setItem(45, backItem());
    inventory.setItem(53, closeItem());
  }

  private void populateAdvancedMenu(Inventory inventory) {
    // Shows a port only when web mode is active. A stored port with chest mode still reads NONE.
    String portText = editorMode.equals("web") && editorPort > 0 ? Integer.toString(editorPort) : "NONE";
    inventory.setItem(10, settingItem(Material.REDSTONE_TORCH, "Web Editor Port: " + portText, "Optional. Click to add/change a port.", "Type 'none' to disable web editing again."));
    // Slot 11 is only a link button while the server runs. handleAdvancedClick also ignores slot
    // 11 otherwise.
    if (editorServer != null && editorServer.isRunning()) {
      inventory.setItem(11, settingItem(Material.WRITABLE_BOOK, "Open Web Editor", "Click to create a one-time 30 minute settings URL."));
    } else {
      inventory.setItem(11, settingItem(Material.BOOK, "Web Editor Not Running", editorPort > 0 ? "The configured port could not be opened." : "No web port is configured.", "Chest settings work without a port."));
    }
    inventory.setItem(12, settingItem(Material.REDSTONE, "Web Status", editorServer != null && editorServer.isRunning() ? "RUNNING on port " + editorPort : "DISABLED / NOT RUNNING", "The web editor is optional. All settings are available in-game."));
    inventory.setItem(18, backItem());
    inventory.setItem(26, closeItem());
  }

  private ItemStack numericItem(Material material, String name, double value, String suffix, String controls, String shiftHint) {
    // formatNumber drops trailing zeros, so 10.0 shows as 10 and 0.35 stays 0.35.
    return settingItem(material, name + ": " + formatNumber(value) + suffix, "Left / Right: " + controls, shiftHint);
  }

  private ItemStack chanceItem(Material material, String name, double value, String description) {
    return settingItem(material, name + ": " + formatNumber(value) + "%", description, "Left: +1%", "Right: -1%", "Shift: change by 5%");
  }

  /**
   * The lore and the ON/OFF status follow whether the mob is in the loaded feared set.
   */
  private ItemStack mobToggleItem(String mobType) {
    boolean enabled = fearedMobTypes.contains(mobType);
    return toggleItem(mobIcon(mobType), prettyMobName(mobType), enabled,
        enabled ? "This mob is scared of protected players." : "This mob ignores protected players.");
  }

  /**
   * Any name not listed falls back to paper.
   */
  private Material mobIcon(String mobType) {
    return switch (mobType) {
      case "SKELETON" -> Material.SKELETON_SPAWN_EGG;
      case "STRAY" -> Material.STRAY_SPAWN_EGG;
      case "BOGGED" -> Material.BOGGED_SPAWN_EGG;
      case "WITHER_SKELETON" -> Material.WITHER_SKELETON_SPAWN_EGG;
      case "CREEPER" -> Material.CREEPER_SPAWN_EGG;
      case "ZOMBIE" -> Material.ZOMBIE_SPAWN_EGG;
      case "HUSK" -> Material.HUSK_SPAWN_EGG;
      case "DROWNED" -> Material.DROWNED_SPAWN_EGG;
      case "ZOMBIE_VILLAGER" -> Material.ZOMBIE_VILLAGER_SPAWN_EGG;
      case "SPIDER" -> Material.SPIDER_SPAWN_EGG;
      case "CAVE_SPIDER" -> Material.CAVE_SPIDER_SPAWN_EGG;
      default -> Material.PAPER;
    };
  }

  /**
   * Builds lore as a status line first, then the explanation lines, then the click hint.
   */
  private ItemStack toggleItem(Material material, String name, boolean enabled, String... explanation) {
    List<String> lore = new ArrayList<>();
    lore.add(enabled ? "Status: ON" : "Status: OFF");
    for (String line : explanation) lore.add(line);
    lore.add("Click to toggle.");
    return settingItem(material, name, lore.toArray(new String[0]));
  }

  /**
   * When item meta is unavailable, the plain item is returned without a name or lore.
   */
  private ItemStack settingItem(Material material, String name, String... lore) {
    ItemStack item = new ItemStack(material);
    ItemMeta meta = item.getItemMeta();
    if (meta != null) {
      meta.setDisplayName(name);
      meta.setLore(List.of(lore));
      item.setItemMeta(meta);
    }
    return item;
  }

  private ItemStack backItem() {
    return settingItem(Material.ARROW, "Back", "Return to the main settings menu.");
  }

  private ItemStack closeItem() {
    return settingItem(Material.BARRIER, "Close", "Close the settings menu.");
  }

  /**
   * Runs at HIGHEST and without ignoreCancelled, so a click in the settings view is always handled
   * and cancelled, whatever lower priorities did.
   */
  @EventHandler(priority = EventPriority.HIGHEST)
  public void onSettingsInventoryClick(InventoryClickEvent event) {
    if (!(event.getWhoClicked() instanceof Player player)) return;
    UUID playerId = player.getUniqueId();
    Inventory trackedInventory = openSettingsMenus.get(playerId);
    MenuKind menuKind = openMenuKinds.get(playerId);
    // Reference comparison means only the exact tracked inventory object counts, not another
    // inventory with the same title.
    if (trackedInventory == null || menuKind == null || event.getView().getTopInventory() != trackedInventory) return;

    // Every click in this view is cancelled, including clicks in the player's own inventory below,
    // so no item can be taken or placed.
    event.setCancelled(true);
    int slot = event.getRawSlot();
    // Raw slots at or beyond the menu size belong to the player's inventory and trigger nothing
    // further.
    if (slot < 0 || slot >= trackedInventory.getSize()) return;

    if (handleNavigationClick(player, menuKind, slot)) return;
    // Any click that is not a right click increases, and shift selects the larger step.
    boolean increase = !event.isRightClick();
    boolean largeStep = event.isShiftClick();
    boolean changed = switch (menuKind) {
      case MAIN -> handleMainClick(player, slot);
      case FEAR -> handleFearClick(slot, increase, largeStep);
      case BEHAVIOR -> handleBehaviorClick(slot, increase, largeStep);
      case MOBS -> handleMobClick(slot);
      case SPAWN -> handleSpawnClick(slot, increase, largeStep);
      case ADVANCED -> handleAdvancedClick(player, slot);
    };

    // Only handlers that wrote config return true. The sequence saves, reloads the clamped fields,
    // reschedules in case update-ticks changed, and redraws the same inventory with the new
    // values.
    if (changed) {
      saveConfig();
      loadSettings();
      scheduleFearTask();
      populateMenu(trackedInventory, menuKind);
    }
  }

  /**
   * Each menu's back and close slot is handled here before the per-menu handlers. Opening or
   * closing is deferred to the next tick with runTask, rather than done while the click event is
   * still being processed.
   */
  private boolean handleNavigationClick(Player player, MenuKind menuKind, int slot) {
    if ((menuKind == MenuKind.FEAR || menuKind == MenuKind.BEHAVIOR || menuKind == MenuKind.MOBS) && slot == 36) {
      getServer().getScheduler().runTask(this, () -> openMenu(player, MenuKind.MAIN));
      return true;
    }
    if (menuKind == MenuKind.SPAWN && slot == 45) {
      getServer().getScheduler().runTask(this, () -> openMenu(player, MenuKind.MAIN));
      return true;
    }
    if (menuKind == MenuKind.ADVANCED && slot == 18) {
      getServer().getScheduler().runTask(this, () -> openMenu(player, MenuKind.MAIN));
      return true;
    }
    // && binds tighter than ||, so each menu and slot pair forms its own alternative.
    if (menuKind == MenuKind.MAIN && slot == 22
        || (menuKind == MenuKind.FEAR || menuKind == MenuKind.BEHAVIOR || menuKind == MenuKind.MOBS) && slot == 44
        || menuKind == MenuKind.SPAWN && slot == 53
        || menuKind == MenuKind.ADVANCED && slot == 26) {
      getServer().getScheduler().runTask(this, player::closeInventory);
      return true;
    }
    return false;
  }

  /**
   * Only navigates and never writes config, so it always returns false.
   */
  private boolean handleMainClick(Player player, int slot) {
    MenuKind next = switch (slot) {
      case 10 -> MenuKind.FEAR;
      case 11 -> MenuKind.BEHAVIOR;
      case 12 -> MenuKind.MOBS;
      case 13 -> MenuKind.SPAWN;
      case 15 -> MenuKind.ADVANCED;
      default -> null;
    };
    if (next != null) {
      getServer().getScheduler().runTask(this, () -> openMenu(player, next));
    }
    return false;
  }

  /**
   * Starts from the loaded field value, writes the stepped result to config, and lets the caller
   * reload. For example, a radius of 62 with shift-left becomes 67 and is clamped to 64.
   */
  private boolean handleFearClick(int slot, boolean increase, boolean largeStep) {
    switch (slot) {
      case 10 -> getConfig().set("fear-radius", clamp(fearRadius + signed(largeStep ? 5.0D : 1.0D, increase), 1.0D, 64.0D));
      case 11 -> getConfig().set("walk-away-distance", clamp(walkAwayDistance + signed(largeStep ? 5.0D : 1.0D, increase), 1.0D, 32.0D));
      case 12 -> {
        double newSpeed = clamp(walkSpeed + signed(largeStep ? 0.25D : 0.05D, increase), 0.2D, 2.0D);
        // Rounding to two decimals keeps repeated 0.05 steps from drifting; for example, 0.95 +
        // 0.05 is stored as 1.0.
        getConfig().set("walk-speed", Math.round(newSpeed * 100.0D) / 100.0D);
      }
      // For example, 5 ticks with shift-right gives -5, which is clamped to 2.
      case 13 -> getConfig().set("update-ticks", clamp(updateTicks + (increase ? (largeStep ? 10L : 1L) : -(largeStep ? 10L : 1L)), 2L, 100L));
      case 19 -> getConfig().set("minimum-armor-pieces", (int) clamp(minimumArmorPieces + (increase ? 1L : -1L), 1L, 4L));
      case 20 -> getConfig().set("require-enchanted-armor", !requireEnchantedArmor);
      case 21 -> getConfig().set("diamond-armor-scares", !diamondArmorScares);
      case 22 -> getConfig().set("netherite-armor-scares", !netheriteArmorScares);
      default -> {
        return false;
      }
    }
    // Setting null removes the legacy key from the config.
    getConfig().set("require-full-set", null);
    return true;
  }

  private boolean handleBehaviorClick(int slot, boolean increase, boolean largeStep) {
    switch (slot) {
      case 10 -> getConfig().set("mob-behavior.self-defense", !mobSelfDefense);
      case 11 -> getConfig().set("mob-behavior.self-defense-seconds", clamp(selfDefenseSeconds + (increase ? (largeStep ? 5L : 1L) : -(largeStep ? 5L : 1L)), 1L, 60L));
      case 12 -> getConfig().set("mob-behavior.armored-mobs-attack", !armoredMobsAttack);
      case 13 -> getConfig().set("mob-behavior.fight-when-cornered", !fightWhenCornered);
      case 14 -> getConfig().set("mob-behavior.cornered-attack-seconds", clamp(corneredAttackSeconds + (increase ? (largeStep ? 5L : 1L) : -(largeStep ? 5L : 1L)), 1L, 30L));
      case 15 -> getConfig().set("calm-creepers", !calmCreepers);
      case 16 -> getConfig().set("ignore-creative", !ignoreCreative);
      case 17 -> getConfig().set("ignore-spectator", !ignoreSpectator);
      default -> {
        return false;
      }
    }
    return true;
  }

  /**
   * Turns a slot back into a KNOWN_MOBS index. Slots 10-17 map to 0-7 and 19-21 map to 8-10, so
   * slot 19 is ZOMBIE_VILLAGER and slot 21 is CAVE_SPIDER. Slot 18 and any other slot do nothing.
   */
  private boolean handleMobClick(int slot) {
    int mobIndex;
    if (slot >= 10 && slot <= 17) mobIndex = slot - 10;
    else if (slot >= 19 && slot <= 21) mobIndex = 8 + (slot - 19);
    else return false;
    if (mobIndex < 0 || mobIndex >= KNOWN_MOBS.size()) return false;
    String mobType = KNOWN_MOBS.get(mobIndex);
    LinkedHashSet<String> newMobs = new LinkedHashSet<>(fearedMobTypes);
    // Toggles membership: add returns false when the name is already present, and then it is
    // removed. Names outside KNOWN_MOBS already in the set are kept.
    if (!newMobs.add(mobType)) newMobs.remove(mobType);
    getConfig().set("feared-mobs", new ArrayList<>(newMobs));
    return true;
  }

  /**
   * Each chance is stepped by 1 or 5 points. Members of the zombie and skeleton groups are capped
   * at 100 minus the other two. For example, drowned 30 and villager 60 cap husk at 10.
   */
  private boolean handleSpawnClick(int slot, boolean increase, boolean largeStep) {
    double step = largeStep ? 5.0D : 1.0D;
    switch (slot) {
      case 10 -> getConfig().set("spawn-variants.enabled", !spawnVariantsEnabled);
      case 11 -> getConfig().set("spawn-variants.natural-only", !spawnVariantsNaturalOnly);
      case 19 -> getConfig().set("spawn-variants.zombie.baby", adjustPercent(babyZombieChance, step, increase, 100.0D));
      case 20 -> getConfig().set("spawn-variants.zombie.husk", adjustPercent(zombieHuskChance, step, increase, 100.0D - zombieDrownedChance - zombieVillagerChance));
      case 21 -> getConfig().set("spawn-variants.zombie.drowned", adjustPercent(zombieDrownedChance, step, increase, 100.0D - zombieHuskChance - zombieVillagerChance));
      case 22 -> getConfig().set("spawn-variants.zombie.zombie-villager", adjustPercent(zombieVillagerChance, step, increase, 100.0D - zombieHuskChance - zombieDrownedChance));
      case 28 -> getConfig().set("spawn-variants.skeleton.stray", adjustPercent(skeletonStrayChance, step, increase, 100.0D - skeletonBoggedChance - skeletonWitherChance));
      case 29 -> getConfig().set("spawn-variants.skeleton.bogged", adjustPercent(skeletonBoggedChance, step, increase, 100.0D - skeletonStrayChance - skeletonWitherChance));
      case 30 -> getConfig().set("spawn-variants.skeleton.wither-skeleton", adjustPercent(skeletonWitherChance, step, increase, 100.0D - skeletonStrayChance - skeletonBoggedChance));
      case 37 -> getConfig().set("spawn-variants.spider.cave-spider", adjustPercent(spiderCaveChance, step, increase, 100.0D));
      case 38 -> getConfig().set("spawn-variants.creeper.charged", adjustPercent(chargedCreeperChance, step, increase, 100.0D));
      default -> {
        return false;
      }
    }
    return true;
  }

  /**
   * Every branch returns false because these actions change the editor and not the saved settings.
   * Port changes are saved by enableWebPort or switchToChestMode instead.
   */
  private boolean handleAdvancedClick(Player player, int slot) {
    if (slot == 10) {
      getServer().getScheduler().runTask(this, () -> {
        player.closeInventory();
        beginPortPrompt(player);
      });
      return false;
    }
    if (slot == 11 && editorServer != null && editorServer.isRunning()) {
      getServer().getScheduler().runTask(this, () -> {
        player.closeInventory();
        createEditorLink(player);
      });
      return false;
    }
    if (slot == 12) {
      sendWebStatus(player);
      return false;
    }
    return false;
  }

  private static double signed(double amount, boolean increase) {
    return increase ? amount : -amount;
  }

  /**
   * The ceiling is first limited to 0-100. For example, current 3 with a decrease of 5 gives 0,
   * and a cap that computes to -10 becomes 0, so the value is pinned at 0.
   */
  private static double adjustPercent(double current, double step, boolean increase, double maximum) {
    return clamp(current + (increase ? step : -step), 0.0D, Math.max(0.0D, Math.min(100.0D, maximum)));
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onSettingsInventoryDrag(InventoryDragEvent event) {
    if (!(event.getWhoClicked() instanceof Player player)) return;
    Inventory trackedInventory = openSettingsMenus.get(player.getUniqueId());
    // Drags into the tracked menu are cancelled as well, since they do not raise click events.
    if (trackedInventory != null && event.getView().getTopInventory() == trackedInventory) {
      event.setCancelled(true);
    }
  }

  private void beginPortPrompt(Player player) {
    // The prompt remembers ADVANCED so that every outcome reopens that menu.
    pendingPortPrompts.put(player.getUniqueId(), new PortPrompt(MenuKind.ADVANCED));
    player.sendMessage("FearTheArmor Advanced: enter an available web editor port (1-65535).");
    player.sendMessage("Type 'none' to disable the web editor, or 'cancel' to go back. Your reply will not appear in chat.");
  }

  /**
   * AsyncChatEvent may arrive off the main thread. Removing the prompt atomically ensures only the
   * first message after the prompt is consumed.
   */
  @EventHandler(priority = EventPriority.HIGHEST)
  public void onPortPromptChat(AsyncChatEvent event) {
    Player player = event.getPlayer();
    PortPrompt prompt = pendingPortPrompts.remove(player.getUniqueId());
    if (prompt == null) return;
    // Cancelling keeps the typed port out of everyone's chat.
    event.setCancelled(true);
    SignedMessage signedMessage = event.signedMessage();
    String rawInput = signedMessage == null ? "" : signedMessage.message();
    // The answer is handled on the main thread because it opens menus, edits the config and starts
    // or stops the server.
    getServer().getScheduler().runTask(this, () -> handlePortPromptInput(player, rawInput, prompt.returnMenu()));
  }

  /**
   * cancel reopens the menu, none switches to chest mode, and bad input asks again by registering
   * a new prompt. A valid port is handed to enableWebPort.
   */
  private void handlePortPromptInput(Player player, String rawInput, MenuKind returnMenu) {
    String input = rawInput == null ? "" : rawInput.trim();
    if (input.equalsIgnoreCase("cancel")) {
      player.sendMessage("Web port change cancelled.");
      openMenu(player, returnMenu);
      return;
    }
    if (input.equalsIgnoreCase("none")) {
      switchToChestMode();
      player.sendMessage("Web editor disabled. FearTheArmor will keep using the chest UI.");
      openMenu(player, returnMenu);
      return;
    }
    Integer port = parsePort(input);
    if (port == null) {
      player.sendMessage("That is not a valid port. Enter 1-65535, 'none', or 'cancel'.");
      beginPortPrompt(player);
      return;
    }
    if (enableWebPort(port)) {
      player.sendMessage("Web editor enabled on port " + port + ". Use Advanced -> Open Web Editor to create a one-time URL.");
      openMenu(player, returnMenu);
    } else {
      player.sendMessage("Port " + port + " could not be opened. Chest UI remains enabled; try another port later.");
      // enableWebPort has already restored the previous mode. This turns web editing off
      // completely, so after a failed prompt the plugin is always in chest mode.
      switchToChestMode();
      openMenu(player, returnMenu);
    }
  }

  /**
   * Unlike the chat prompt, a failure here keeps whatever mode and port enableWebPort restored.
   */
  private void applyPortCommand(CommandSender sender, String rawInput) {
    String input = rawInput == null ? "" : rawInput.trim();
    if (input.equalsIgnoreCase("none")) {
      switchToChestMode();
      sender.sendMessage("FearTheArmor web editor disabled. Chest UI remains available.");
      return;
    }
    Integer port = parsePort(input);
    if (port == null) {
      sender.sendMessage("Port must be a number from 1 to 65535, or 'none'.");
      return;
    }
    if (enableWebPort(port)) {
      sender.sendMessage("FearTheArmor web editor is listening on port " + port + ".");
    } else {
      sender.sendMessage("Port " + port + " could not be opened. The plugin remains in chest UI mode.");
    }
  }

  /**
   * Input is already trimmed by the callers. "25565" gives 25565, while "0", "70000" and "abc"
   * give null. Integer.parseInt also accepts a leading plus, so "+80" gives 80.
   */
  private Integer parsePort(String rawPort) {
    try {
      int port = Integer.parseInt(rawPort);
      return port >= 1 && port <= 65535 ? port : null;
    } catch (NumberFormatException ignored) {
      return null;
    }
  }

  /**
   * The running server is stopped before the port changes so that the same port can be bound
   * again. All current links are dropped. Success means the new server is running after start.
   * Otherwise the previous mode and port are written back and that server started again, and false
   * is returned even if the restart works.
   */
  private boolean enableWebPort(int port) {
    String previousMode = editorMode;
    int previousPort = editorPort;
    stopEditorServer();
    editSessions.clear();
    getConfig().set("editor.mode", "web");
    getConfig().set("editor.port", port);
    saveConfig();
    loadSettings();
    startEditorServer();
    if (editorServer != null && editorServer.isRunning()) return true;

    getConfig().set("editor.mode", previousMode);
    getConfig().set("editor.port", previousPort);
    saveConfig();
    loadSettings();
    startEditorServer();
    return false;
  }

  /**
   * Stops the server, invalidates every link, and saves chest mode with port 0, so
   * startEditorServer stays idle after later reloads.
   */
  private void switchToChestMode() {
    stopEditorServer();
    editSessions.clear();
    getConfig().set("editor.mode", "chest");
    getConfig().set("editor.port", 0);
    saveConfig();
    loadSettings();
  }

  private void startEditorServer() {
    // editor.enabled is read straight from the config, not from a field. It must be true, the mode
    // must be web and the port positive before anything is bound.
    if (!getConfig().getBoolean("editor.enabled", true) || !editorMode.equals("web") || editorPort <= 0) {
      return;
    }
    try {
      // The field is overwritten without closing a previous server, so every caller stops the old
      // server first.
      editorServer = new SimpleHttpServer(editorBindAddress, editorPort, this::handleEditorRequest);
      editorServer.start();
      getLogger().info("FearTheArmor optional web editor listening on " + editorBindAddress + ":" + editorPort);
    } catch (IOException | RuntimeException startupError) {
      editorServer = null;
      getLogger().severe("Could not start FearTheArmor web editor on " + editorBindAddress + ":" + editorPort
          + ": " + startupError.getClass().getSimpleName() + ": " + startupError.getMessage());
    }
  }

  private void stopEditorServer() {
    if (editorServer != null) {
      editorServer.close();
      editorServer = null;
    }
  }

  /**
   * Prompts are cleared along with links, so a player mid-prompt then chats normally.
   */
  private void restartEditorServer() {
    stopEditorServer();
    editSessions.clear();
    pendingPortPrompts.clear();
    startEditorServer();
  }

  private void sendWebStatus(CommandSender sender) {
    if (editorServer != null && editorServer.isRunning()) {
      sender.sendMessage("FearTheArmor web editor: RUNNING on " + editorBindAddress + ":" + editorPort + ".");
      sender.sendMessage("Create one-time links from /fearthearmor edit -> Advanced -> Open Web Editor.");
      return;
    }
    if (editorPort > 0) {
      sender.sendMessage("FearTheArmor web editor: NOT RUNNING. Configured port: " + editorPort + ".");
      sender.sendMessage("Use /fearthearmor edit -> Advanced to choose a different port, or leave it disabled and use the chest UI.");
    } else {
      sender.sendMessage("FearTheArmor web editor: DISABLED. No port is needed for the chest UI.");
    }
  }

  /**
   * Expired sessions are pruned here, so a server that hands out many links keeps the map small.
   */
  private void createEditorLink(CommandSender sender) {
    if (editorServer == null || !editorServer.isRunning()) {
      sender.sendMessage("The optional FearTheArmor web editor is not running. Use /fearthearmor edit -> Advanced to add a port.");
      return;
    }
    long now = System.currentTimeMillis();
    editSessions.entrySet().removeIf(entry -> entry.getValue().expiresAtMillis() <= now);
    byte[] tokenBytes = new byte[32];
    SECURE_RANDOM.nextBytes(tokenBytes);
    // 32 bytes encode to 43 URL-safe base64 characters with no padding. The token never contains
    // '/', which the request handler relies on.
    String token = Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes);
    long expiresAt = now + TimeUnit.MINUTES.toMillis(editorTimeoutMinutes);
    editSessions.put(token, new EditSession(sender.getName(), expiresAt));
    // Trailing slashes are stripped from the base first so that the path joins with a single
    // slash.
    String editUrl = trimTrailingSlash(resolveEditorBaseUrl(sender)) + "/edit/" + token;
    sender.sendMessage("FearTheArmor editor (expires in " + editorTimeoutMinutes + " minutes):");
    sender.sendMessage(editUrl);
    sender.sendMessage("The link becomes invalid immediately after Save.");
  }

  /**
   * A configured public base URL wins. Otherwise the host the player connected with is used with
   * the editor port, and the loopback address is the last resort, for example for the console.
   */
  private String resolveEditorBaseUrl(CommandSender sender) {
    if (!editorPublicBaseUrl.isBlank()) return editorPublicBaseUrl;
    if (sender instanceof Player player) {
      InetSocketAddress virtualHost = player.getVirtualHost();
      if (virtualHost != null && virtualHost.getHostString() != null && !virtualHost.getHostString().isBlank()) {
        // formatHost adds square brackets around an IPv6 literal so that the port suffix stays
        // unambiguous.
        return "http://" + formatHost(virtualHost.getHostString()) + ":" + editorPort;
      }
    }
    return "http://127.0.0.1:" + editorPort;
  }

  /**
   * Runs on a web worker thread. The path is already percent-decoded and free of the query string.
   * GET shows the form without using up the token, and POST consumes it before anything else.
   */
  private HttpResponseData handleEditorRequest(HttpRequestData request) {
    try {
      String path = request.path();
      String prefix = "/edit/";
      // Both a bare "/edit/" and any path outside the prefix count as not found.
      if (!path.startsWith(prefix) || path.length() <= prefix.length()) {
        return htmlResponse(404, simpleMessagePage("Not found", "This edit link is not valid."));
      }
      String token = path.substring(prefix.length());
      // A further slash after the token is rejected rather than looked up.
      if (token.contains("/")) {
        return htmlResponse(404, simpleMessagePage("Not found", "This edit link is not valid."));
      }
      EditSession session = editSessions.get(token);
      if (session == null || session.expiresAtMillis() <= System.currentTimeMillis()) {
        // The removal also clears an expired entry from the map when it is met here.
        editSessions.remove(token);
        return htmlResponse(410, simpleMessagePage("Link expired", "This FearTheArmor edit link has expired or was already used."));
      }
      if (request.method().equalsIgnoreCase("GET")) {
        return htmlResponse(200, editorPage(session));
      }
      if (request.method().equalsIgnoreCase("POST")) {
        // remove is atomic, so with two simultaneous POSTs on one token only one gets the session
        // back.
        EditSession consumed = editSessions.remove(token);
        if (consumed == null || consumed.expiresAtMillis() <= System.currentTimeMillis()) {
          return htmlResponse(410, simpleMessagePage("Link expired", "This FearTheArmor edit link has expired or was already used."));
        }
        // Reached only after the token was removed, so even an oversized POST closes the link.
        if (request.body().length > MAX_FORM_BYTES) {
          return htmlResponse(413, simpleMessagePage("Too large", "The submitted settings were too large."));
        }
        Map<String, String> form = parseForm(new String(request.body(), StandardCharsets.UTF_8));
        // Completes with null on success or with the error text on failure, so null is what marks
        // a saved form.
        CompletableFuture<String> result = new CompletableFuture<>();
        getServer().getScheduler().runTask(this, () -> {
          try {
            applyEditorSettings(form);
            result.complete(null);
          } catch (RuntimeException saveError) {
            getLogger().severe("Could not save web editor settings: " + saveError.getMessage());
            result.complete(saveError.getMessage());
          }
        });
        String saveError;
        try {
          // The worker blocks for at most ten seconds while the main thread applies the form. A
          // timeout or interruption is reported as a failed save.
          saveError = result.get(10L, TimeUnit.SECONDS);
        } catch (Exception waitFailure) {
          saveError = "The server did not finish saving the settings.";
        }
        if (saveError == null) {
          return htmlResponse(200, simpleMessagePage("Saved", "Changes saved. This edit link is now closed."));
        }
        return htmlResponse(500, simpleMessagePage("Save failed", "The link is now closed. Check the Minecraft server console for details."));
      }
      return htmlResponse(405, simpleMessagePage("Method not allowed", "Use the edit form to change settings."));
    } catch (RuntimeException unexpected) {
      getLogger().warning("Web editor request failed: " + unexpected.getMessage());
      return htmlResponse(500, simpleMessagePage("Error", "The editor hit an internal error."));
    }
  }

  /**
   * Runs on the main thread. Checkboxes that are not ticked are missing from a form submission, so
   * containsKey yields false for them. A missing or unparsable number falls back to the currently
   * loaded value.
   */
  private void applyEditorSettings(Map<String, String> form) {
    double zombieHusk = clamp(parseDouble(form.get("zombie-husk"), zombieHuskChance), 0.0D, 100.0D);
    double zombieDrowned = clamp(parseDouble(form.get("zombie-drowned"), zombieDrownedChance), 0.0D, 100.0D);
    double zombieVillager = clamp(parseDouble(form.get("zombie-villager"), zombieVillagerChance), 0.0D, 100.0D);
    // The group is scaled before saving. Unlike menu clicks, this writes the scaled values to the
    // config.
    double[] normalizedZombieChances = normalizePercentGroup(zombieHusk, zombieDrowned, zombieVillager);

    double skeletonStray = clamp(parseDouble(form.get("skeleton-stray"), skeletonStrayChance), 0.0D, 100.0D);
    double skeletonBogged = clamp(parseDouble(form.get("skeleton-bogged"), skeletonBoggedChance), 0.0D, 100.0D);
    double skeletonWither = clamp(parseDouble(form.get("skeleton-wither"), skeletonWitherChance), 0.0D, 100.0D);
    double[] normalizedSkeletonChances = normalizePercentGroup(skeletonStray, skeletonBogged, skeletonWither);

    // Only KNOWN_MOBS are offered as checkboxes, so any other name previously in feared-mobs is
    // dropped by this save.
    LinkedHashSet<String> selectedMobs = new LinkedHashSet<>();
    for (String mobType : KNOWN_MOBS) {
      if (form.containsKey("mob-" + mobType)) selectedMobs.add(mobType);
    }

    getConfig().set("fear-radius", clamp(parseDouble(form.get("fear-radius"), fearRadius), 1.0D, 64.0D));
    getConfig().set("walk-away-distance", clamp(parseDouble(form.get("walk-away-distance"), walkAwayDistance), 1.0D, 32.0D));
    getConfig().set("walk-speed", clamp(parseDouble(form.get("walk-speed"), walkSpeed), 0.2D, 2.0D));
    getConfig().set("update-ticks", clamp(parseLong(form.get("update-ticks"), updateTicks), 2L, 100L));
    // Stored as a long here. loadSettings reads it back with getLong, so the type difference does
    // not matter.
    getConfig().set("minimum-armor-pieces", clamp(parseLong(form.get("minimum-armor-pieces"), minimumArmorPieces), 1L, 4L));
    getConfig().set("require-enchanted-armor", form.containsKey("require-enchanted-armor"));
    getConfig().set("diamond-armor-scares", form.containsKey("diamond-armor-scares"));
    getConfig().set("netherite-armor-scares", form.containsKey("netherite-armor-scares"));
    getConfig().set("ignore-creative", form.containsKey("ignore-creative"));
    getConfig().set("ignore-spectator", form.containsKey("ignore-spectator"));
    getConfig().set("calm-creepers", form.containsKey("calm-creepers"));
    getConfig().set("mob-behavior.self-defense", form.containsKey("self-defense"));
    getConfig().set("mob-behavior.self-defense-seconds", clamp(parseLong(form.get("self-defense-seconds"), selfDefenseSeconds), 1L, 60L));
    getConfig().set("mob-behavior.armored-mobs-attack", form.containsKey("armored-mobs-attack"));
    getConfig().set("mob-behavior.fight-when-cornered", form.containsKey("fight-when-cornered"));
    getConfig().set("mob-behavior.cornered-attack-seconds", clamp(parseLong(form.get("cornered-seconds"), corneredAttackSeconds), 1L, 30L));
    getConfig().set("feared-mobs", new ArrayList<>(selectedMobs));

    getConfig().set("spawn-variants.enabled", form.containsKey("spawn-enabled"));
    getConfig().set("spawn-variants.natural-only", form.containsKey("spawn-natural-only"));
    getConfig().set("spawn-variants.zombie.baby", clamp(parseDouble(form.get("baby-zombie"), babyZombieChance), 0.0D, 100.0D));
    getConfig().set("spawn-variants.zombie.husk", normalizedZombieChances[0]);
    getConfig().set("spawn-variants.zombie.drowned", normalizedZombieChances[1]);
    getConfig().set("spawn-variants.zombie.zombie-villager", normalizedZombieChances[2]);
    getConfig().set("spawn-variants.skeleton.stray", normalizedSkeletonChances[0]);
    getConfig().set("spawn-variants.skeleton.bogged", normalizedSkeletonChances[1]);
    getConfig().set("spawn-variants.skeleton.wither-skeleton", normalizedSkeletonChances[2]);
    getConfig().set("spawn-variants.spider.cave-spider", clamp(parseDouble(form.get("spider-cave"), spiderCaveChance), 0.0D, 100.0D));
    getConfig().set("spawn-variants.creeper.charged", clamp(parseDouble(form.get("creeper-charged"), chargedCreeperChance), 0.0D, 100.0D));
    // The legacy full-set key is deleted, as it is for the fear menu.
    getConfig().set("require-full-set", null);
    saveConfig();
    loadSettings();
    scheduleFearTask();
  }

  /**
   * Totals at or below 100 come back unchanged. Otherwise each value is multiplied by 100/total,
   * so 50, 50 and 50 become about 33.33 each.
   */
  private static double[] normalizePercentGroup(double first, double second, double third) {
    double total = first + second + third;
    if (total <= 100.0D || total <= 0.0D) return new double[]{first, second, third};
    double ratio = 100.0D / total;
    return new double[]{first * ratio, second * ratio, third * ratio};
  }

  /**
   * Builds the form from the loaded fields. The form has no action attribute, so Save posts back
   * to the same token URL.
   */
  private String editorPage(EditSession session) {
    StringBuilder mobList = new StringBuilder();
    for (String mobType : KNOWN_MOBS) {
      mobList.append(checkbox("mob-" + mobType, prettyMobName(mobType), fearedMobTypes.contains(mobType)));
    }
    // Remaining time is floored to whole minutes plus one, with a minimum of 1. For example, 29
    // min 30 s left shows 30.
    long minutesLeft = Math.max(1L, TimeUnit.MILLISECONDS.toMinutes(session.expiresAtMillis() - System.currentTimeMillis()) + 1L);
    return "<!doctype html><html><head><meta charset=utf-8><meta name=viewport content=\"width=device-width,initial-scale=1\">"
        + "<title>FearTheArmor</title><style>"
        + "body{font-family:system-ui,sans-serif;background:#f4f4f4;margin:0;padding:20px;color:#222}"
        + ".card{max-width:720px;margin:auto;background:#fff;padding:22px;border-radius:12px;box-shadow:0 2px 14px #0001}"
        + "h1{margin:0 0 4px;font-size:24px}h2{font-size:17px;margin:24px 0 8px;border-top:1px solid #eee;padding-top:18px}"
        + "p,small{color:#666}.row{display:grid;grid-template-columns:1fr 150px;gap:12px;align-items:center;margin:10px 0}"
        + "input[type=number]{width:100%;box-sizing:border-box;padding:8px;border:1px solid #ccc;border-radius:7px}"
        + ".check{display:block;padding:5px 0}.checks{display:grid;grid-template-columns:repeat(auto-fit,minmax(190px,1fr));gap:3px 12px}"
        + "button{width:100%;padding:12px;border:0;border-radius:8px;background:#222;color:#fff;font-size:16px;cursor:pointer;margin-top:20px}"
        + "@media(max-width:520px){.row{grid-template-columns:1fr}.card{padding:16px}}"
        + "</style></head><body><div class=card>"
        + "<h1>FearTheArmor</h1><p>Optional web editor. Link expires in about " + minutesLeft + " minutes and closes after Save.</p>"
        + "<form method=post>"
        + "<h2>Fear & armour</h2>"
        + numberRow("Fear radius", "fear-radius", fearRadius, "1", "64", "0.5")
        + numberRow("Walk-away distance", "walk-away-distance", walkAwayDistance, "1", "32", "0.5")
        + numberRow("Walking speed", "walk-speed", walkSpeed, "0.2", "2", "0.05")
        + numberRow("Update every (ticks)", "update-ticks", updateTicks, "2", "100", "1")
        + numberRow("Minimum armour pieces", "minimum-armor-pieces", minimumArmorPieces, "1", "4", "1")
        + checkbox("require-enchanted-armor", "Require enchantments", requireEnchantedArmor)
        + checkbox("diamond-armor-scares", "Diamond armour scares mobs", diamondArmorScares)
        + checkbox("netherite-armor-scares", "Netherite armour scares mobs", netheriteArmorScares)
        + "<h2>Mob behaviour</h2>"
        + checkbox("self-defense", "Mob Self Defense", mobSelfDefense)
        + numberRow("Self defense seconds", "self-defense-seconds", selfDefenseSeconds, "1", "60", "1")
        + checkbox("armored-mobs-attack", "Mobs With Armor Attack", armoredMobsAttack)
        + checkbox("fight-when-cornered", "Fight when cornered", fightWhenCornered)
        + numberRow("Cornered fight seconds", "cornered-seconds", corneredAttackSeconds, "1", "30", "1")
        + checkbox("calm-creepers", "Calm scared creepers", calmCreepers)
        + checkbox("ignore-creative", "Ignore Creative players", ignoreCreative)
        + checkbox("ignore-spectator", "Ignore Spectator players", ignoreSpectator)
        + "<h2>Scared mobs</h2><div class=checks>" + mobList + "</div>"
        + "<h2>Spawn variants</h2>"
        + checkbox("spawn-enabled", "Enable custom variant spawning", spawnVariantsEnabled)
        + checkbox("spawn-natural-only", "Natural spawns only", spawnVariantsNaturalOnly)
        + numberRow("Baby zombie family %", "baby-zombie", babyZombieChance, "0", "100", "1")
        + numberRow("Zombie -> Husk %", "zombie-husk", zombieHuskChance, "0", "100", "any")
        + numberRow("Zombie -> Drowned %", "zombie-drowned", zombieDrownedChance, "0", "100", "any")
        + numberRow("Zombie -> Zombie Villager %", "zombie-villager", zombieVillagerChance, "0", "100", "any")
        + numberRow("Skeleton -> Stray %", "skeleton-stray", skeletonStrayChance, "0", "100", "any")
        + numberRow("Skeleton -> Bogged %", "skeleton-bogged", skeletonBoggedChance, "0", "100", "any")
        + numberRow("Skeleton -> Wither Skeleton %", "skeleton-wither", skeletonWitherChance, "0", "100", "any")
        + numberRow("Spider -> Cave Spider %", "spider-cave", spiderCaveChance, "0", "100", "1")
        + numberRow("Charged Creeper %", "creeper-charged", chargedCreeperChance, "0", "100", "1")
        + "<small>If Zombie or Skeleton replacement percentages total over 100%, they are scaled down proportionally when saved.</small>"
        + "<button type=submit>Save changes</button>"
        + "</form></div></body></html>";
  }

  /**
   * Double values are written with Double.toString, for example 10.0. The group percentage rows
   * use step "any" so fractional scaled values stay valid in the browser.
   */
  private static String numberRow(String label, String key, double value, String min, String max, String step) {
    return "<label class=row><span>" + escapeHtml(label) + "</span><input required type=number name=\""
        + key + "\" min=\"" + min + "\" max=\"" + max + "\" step=\"" + step + "\" value=\"" + value + "\"></label>";
  }

  /**
   * An int argument such as minimumArmorPieces picks this long overload, which is more specific
   * than the double one, so it prints as 4 rather than 4.0.
   */
  private static String numberRow(String label, String key, long value, String min, String max, String step) {
    return "<label class=row><span>" + escapeHtml(label) + "</span><input required type=number name=\""
        + key + "\" min=\"" + min + "\" max=\"" + max + "\" step=\"" + step + "\" value=\"" + value + "\"></label>";
  }

  /**
   * Only the key's presence matters when the form is read. A ticked box posts its default value
   * and an unticked one posts nothing.
   */
  private static String checkbox(String key, String label, boolean checked) {
    return "<label class=check><input type=checkbox name=\"" + key + "\"" + (checked ? " checked" : "") + "> "
        + escapeHtml(label) + "</label>";
  }

  /**
   * Title and body are escaped, including parse-error messages written for bad requests.
   */
  private static String simpleMessagePage(String title, String body) {
    return "<!doctype html><html><head><meta charset=utf-8><meta name=viewport content=\"width=device-width,initial-scale=1\">"
        + "<title>FearTheArmor</title><style>body{font-family:system-ui,sans-serif;background:#f4f4f4;padding:24px;color:#222}"
        + ".card{max-width:560px;margin:60px auto;background:white;padding:28px;border-radius:12px;box-shadow:0 2px 14px #0001}"
        + "h1{font-size:24px;margin-top:0}p{color:#555}</style></head><body><div class=card><h1>" + escapeHtml(title)
        + "</h1><p>" + escapeHtml(body) + "</p></div></body></html>";
  }

  /**
   * The no-cache headers keep token pages out of caches. Referrer-Policy no-referrer keeps the
   * token URL from being sent to other sites. The CSP blocks every resource except inline styles
   * and lets the form post only back to this origin.
   */
  private static HttpResponseData htmlResponse(int status, String body) {
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "text/html; charset=utf-8");
    headers.put("Cache-Control", "no-store, no-cache, must-revalidate");
    headers.put("Pragma", "no-cache");
    headers.put("X-Content-Type-Options", "nosniff");
    headers.put("Referrer-Policy", "no-referrer");
    headers.put("X-Frame-Options", "DENY");
    headers.put("Content-Security-Policy", "default-src 'none'; style-src 'unsafe-inline'; form-action 'self'; base-uri 'none'; frame-ancestors 'none'");
    // The Allow header accompanies 405 to list the two methods handled.
    if (status == 405) headers.put("Allow", "GET, POST");
    return new HttpResponseData(status, headers, body.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Decodes application/x-www-form-urlencoded, so '+' becomes a space. A pair without '=' maps to
   * an empty value, and a repeated key keeps its last value. A malformed percent escape throws
   * IllegalArgumentException, which handleEditorRequest turns into a 500.
   */
  private static Map<String, String> parseForm(String body) {
    Map<String, String> values = new HashMap<>();
    if (body == null || body.isEmpty()) return values;
    for (String pair : body.split("&")) {
      int equals = pair.indexOf('=');
      String key = equals >= 0 ? pair.substring(0, equals) : pair;
      String value = equals >= 0 ? pair.substring(equals + 1) : "";
      values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
    return values;
  }

  /**
   * Lower-cases the name and capitalises each underscore-separated word, so ZOMBIE_VILLAGER
   * becomes "Zombie Villager".
   */
  private static String prettyMobName(String rawName) {
    String[] parts = rawName.toLowerCase(Locale.ROOT).split("_");
    StringBuilder pretty = new StringBuilder();
    for (String part : parts) {
      if (!pretty.isEmpty()) pretty.append(' ');
      pretty.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
    }
    return pretty.toString();
  }

  private static String formatNumber(double value) {
    // Whole numbers print without decimals, so 10.0 gives "10".
    if (Math.abs(value - Math.rint(value)) < 0.00001D) return Long.toString(Math.round(value));
    // Otherwise two decimals are used with trailing zeros and a dangling dot removed: 2.5 gives
    // "2.50" and then "2.5", and 33.3333 gives "33.33".
    return String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
  }

  private static String escapeHtml(String value) {
    // The ampersand is replaced first so the entities added afterwards are not escaped twice.
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
  }

  private static String formatHost(String host) {
    // An unbracketed host containing ':' is treated as an IPv6 literal and wrapped in brackets.
    return host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host;
  }

  private static String trimTrailingSlash(String value) {
    String result = value;
    // All trailing slashes are removed, not just one, so a base ending in "//" still joins
    // cleanly.
    while (result.endsWith("/")) {
      result = result.substring(0, result.length() - 1);
    }
    return result;
  }

  private static double parseDouble(String value, double fallback) {
    try {
      // null or unparsable text gives the fallback. Text such as "NaN" parses, and the callers'
      // clamp then turns it into the minimum.
      return value == null ? fallback : Double.parseDouble(value);
    } catch (NumberFormatException ignored) {
      return fallback;
    }
  }

  private static long parseLong(String value, long fallback) {
    try {
      // Decimal text such as "5.5" fails Long.parseLong and gives the fallback.
      return value == null ? fallback : Long.parseLong(value);
    } catch (NumberFormatException ignored) {
      return fallback;
    }
  }

  private static double clamp(double value, double minimum, double maximum) {
    // Non-finite input, positive infinity included, goes to the minimum rather than the maximum.
    if (!Double.isFinite(value)) return minimum;
    return Math.max(minimum, Math.min(maximum, value));
  }

  private static long clamp(long value, long minimum, long maximum) {
    return Math.max(minimum, Math.min(maximum, value));
  }

  /**
   * Keeps the squared distance so that nearest-player comparisons in the pulse need no square
   * root.
   */
  private record FearTarget(Player player, double distanceSquared) {}
  /**
   * Used for both the retaliation window and the cornered window.
   */
  private record DefenseState(UUID playerId, long expiresAtMillis) {}
  /**
   * owner records the name of whoever requested the link.
   */
  private record EditSession(String owner, long expiresAtMillis) {}
  /**
   * Holds the menu to reopen once the chat answer is handled.
   */
  private record PortPrompt(MenuKind returnMenu) {}
  /**
   * openMenu, menuTitle and onSettingsInventoryClick use switch expressions that will not compile
   * until a new constant is handled. The statement switch in populateMenu would instead leave a
   * new kind's inventory empty.
   */
  private enum MenuKind { MAIN, FEAR, BEHAVIOR, MOBS, SPAWN, ADVANCED }

  @FunctionalInterface
  private interface HttpHandler {
    /**
     * Called on a worker thread, once for each parsed request.
     */
    HttpResponseData handle(HttpRequestData request);
  }

  /**
   * method is as sent, path is decoded without its query, header names are lower-case, and body
   * holds exactly Content-Length bytes.
   */
  private record HttpRequestData(String method, String path, Map<String, String> headers, byte[] body) {}
  private record HttpResponseData(int status, Map<String, String> headers, byte[] body) {}

  /**
   * Carries the HTTP status that handleSocket writes back along with the message.
   */
  private static final class HttpParseException extends Exception {
    private final int status;
    private HttpParseException(int status, String message) {
      super(message);
      this.status = status;
    }
    private int status() { return status; }
  }

  /**
   * Serves one request per connection using a single accept thread and a cached pool of daemon
   * workers. The running flag lets start and close each take effect once, and any failed start
   * leaves the object not running.
   */
  private static final class SimpleHttpServer implements AutoCloseable {
    /**
     * The request line limit counts its CR and LF. Header lines are limited one by one and also as
     * a total.
     */
    private static final int MAX_REQUEST_LINE_BYTES = 8_192;
    private static final int MAX_HEADER_BYTES = 32_768;
    private final String bindAddress;
    private final int port;
    private final HttpHandler handler;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private ServerSocket serverSocket;
    private ExecutorService workers;
    private Thread acceptThread;

    private SimpleHttpServer(String bindAddress, int port, HttpHandler handler) {
      this.bindAddress = bindAddress;
      this.port = port;
      this.handler = handler;
    }

    private void start() throws IOException {
      // A second start on a running server does nothing.
      if (!running.compareAndSet(false, true)) return;
      try {
        InetAddress address = InetAddress.getByName(bindAddress);
        serverSocket = new ServerSocket();
        // Address reuse is set before bind so that a port used moments ago by a closed server can
        // be bound again at once.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(address, port));
        // Daemon threads do not keep the JVM alive if the plugin is unloaded without close.
        workers = Executors.newCachedThreadPool(run -> {
          Thread thread = new Thread(run, "FearTheArmor-WebWorker");
          thread.setDaemon(true);
          return thread;
        });
        acceptThread = new Thread(this::acceptLoop, "FearTheArmor-WebAccept");
        acceptThread.setDaemon(true);
        acceptThread.start();
      } catch (IOException | RuntimeException startupError) {
        // On failure the flag is reset and anything already opened is released, so isRunning
        // reports false. The error is then rethrown to startEditorServer.
        running.set(false);
        closeQuietly(serverSocket);
        serverSocket = null;
        if (workers != null) {
          workers.shutdownNow();
          workers = null;
        }
        throw startupError;
      }
    }

    private boolean isRunning() {
      // The flag alone is not enough, because close nulls the socket and a socket can be closed
      // independently.
      return running.get() && serverSocket != null && !serverSocket.isClosed();
    }

    private void acceptLoop() {
      while (running.get()) {
        try {
          // accept blocks until a client connects or close shuts the socket. In the second case
          // running is already false, so the loop ends.
          Socket socket = serverSocket.accept();
          // A client that sends nothing gets a SocketTimeoutException on read after 10 seconds,
          // which frees its worker.
          socket.setSoTimeout(10_000);
          workers.execute(() -> handleSocket(socket));
        } catch (IOException acceptError) {
          if (!running.get()) return;
        } catch (RuntimeException unexpected) {
          if (!running.get()) return;
        }
      }
    }

    /**
     * try-with-resources closes both streams and the socket whatever the outcome.
     */
    private void handleSocket(Socket socket) {
      try (socket;
           BufferedInputStream input = new BufferedInputStream(socket.getInputStream());
           BufferedOutputStream output = new BufferedOutputStream(socket.getOutputStream())) {
        HttpRequestData request;
        try {
          request = readRequest(input);
        } catch (HttpParseException parseError) {
          writeResponse(output, htmlResponse(parseError.status(), simpleMessagePage("Bad request", parseError.getMessage())));
          return;
        }
        // A connection that closed or sent a blank first line gets no response.
        if (request == null) return;
        HttpResponseData response = handler.handle(request);
        writeResponse(output, response);
      } catch (IOException | RuntimeException ignored) {
        // Connection errors are ignored; the socket is closed either way.
      }
    }

    /**
     * Parses one request: a three-part request line, then headers up to the empty line, then a
     * fixed-length body.
     */
    private static HttpRequestData readRequest(BufferedInputStream input) throws IOException, HttpParseException {
      String requestLine = readAsciiLine(input, MAX_REQUEST_LINE_BYTES);
      if (requestLine == null || requestLine.isBlank()) return null;
      // The split limit of 3 keeps the protocol token whole. Its "HTTP/" prefix is the only
      // version check.
      String[] pieces = requestLine.split(" ", 3);
      if (pieces.length != 3 || !pieces[2].startsWith("HTTP/")) {
        throw new HttpParseException(400, "Invalid HTTP request line.");
      }
      String method = pieces[0];
      String target = pieces[1];
      int queryStart = target.indexOf('?');
      // The query string is stripped before decoding, so it never reaches the token lookup.
      String rawPath = queryStart >= 0 ? target.substring(0, queryStart) : target;
      String path;
      try {
        // URLDecoder also turns '+' into a space in the path.
        path = URLDecoder.decode(rawPath, StandardCharsets.UTF_8);
      } catch (IllegalArgumentException invalidEncoding) {
        throw new HttpParseException(400, "Invalid URL encoding.");
      }

      Map<String, String> headers = new HashMap<>();
      int headerBytes = 0;
      while (true) {
        String line = readAsciiLine(input, MAX_HEADER_BYTES);
        if (line == null || line.isEmpty()) break;
        // Each header line adds its length plus 2 for CRLF. For example, 100 lines of 400
        // characters total 40,200 bytes, which exceeds 32,768 and gives 431.
        headerBytes += line.length() + 2;
        if (headerBytes > MAX_HEADER_BYTES) throw new HttpParseException(431, "Request headers are too large.");
        int separator = line.indexOf(':');
        if (separator <= 0) throw new HttpParseException(400, "Invalid HTTP header.");
        // Names are lower-cased and a repeated header keeps its last value.
        headers.put(line.substring(0, separator).trim().toLowerCase(Locale.ROOT), line.substring(separator + 1).trim());
      }
      // Any Transfer-Encoding header is rejected, so the body length always comes from
      // Content-Length.
      if (headers.containsKey("transfer-encoding")) {
        throw new HttpParseException(400, "Chunked requests are not supported.");
      }

      int contentLength = 0;
      String rawLength = headers.get("content-length");
      // Without Content-Length the body is empty.
      if (rawLength != null && !rawLength.isBlank()) {
        try {
          contentLength = Integer.parseInt(rawLength);
        } catch (NumberFormatException invalidLength) {
          throw new HttpParseException(400, "Invalid Content-Length.");
        }
        if (contentLength < 0) throw new HttpParseException(400, "Invalid Content-Length.");
        if (contentLength > MAX_FORM_BYTES) throw new HttpParseException(413, "The submitted settings were too large.");
      }
      // readNBytes blocks until the full count arrives or the stream ends. A short read becomes
      // 400.
      byte[] body = input.readNBytes(contentLength);
      if (body.length != contentLength) throw new HttpParseException(400, "Request body ended early.");
      return new HttpRequestData(method, path, headers, body);
    }

    /**
     * Reads bytes one at a time and casts each to a char. A line ends only at CRLF; a bare LF
     * stays inside the line.
     */
    private static String readAsciiLine(BufferedInputStream input, int limit) throws IOException, HttpParseException {
      StringBuilder line = new StringBuilder();
      int total = 0;
      int previous = -1;
      while (true) {
        int next = input.read();
        // At end of stream a partial line is returned as is, and null is returned only when
        // nothing was read.
        if (next == -1) return line.isEmpty() ? null : line.toString();
        total++;
        // total counts every byte including CR and LF, so with limit 8192 a line of 8190
        // characters plus CRLF is still accepted.
        if (total > limit) throw new HttpParseException(431, "HTTP line is too long.");
        if (previous == '\r' && next == '\n') {
          // The CR appended on the previous byte is removed, so "\r\n" alone yields an empty
          // string, which marks the end of the headers.
          if (!line.isEmpty()) line.setLength(line.length() - 1);
          return line.toString();
        }
        line.append((char) next);
        previous = next;
      }
    }

    private static void writeResponse(BufferedOutputStream output, HttpResponseData response) throws IOException {
      byte[] body = response.body();
      StringBuilder header = new StringBuilder();
      // The handler's headers are written first. Content-Length and Connection are always added
      // here, so handlers must not set them.
      header.append("HTTP/1.1 ").append(response.status()).append(' ').append(reasonPhrase(response.status())).append("\r\n");
      for (Map.Entry<String, String> entry : response.headers().entrySet()) {
        header.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
      }
      header.append("Content-Length: ").append(body.length).append("\r\n");
      header.append("Connection: close\r\n\r\n");
      // The header text is ASCII, encoded as ISO-8859-1. The body bytes are already UTF-8.
      output.write(header.toString().getBytes(StandardCharsets.ISO_8859_1));
      output.write(body);
      output.flush();
    }

    /**
     * Covers the statuses produced in this file. Anything else gets a generic phrase.
     */
    private static String reasonPhrase(int status) {
      return switch (status) {
        case 200 -> "OK";
        case 400 -> "Bad Request";
        case 404 -> "Not Found";
        case 405 -> "Method Not Allowed";
        case 410 -> "Gone";
        case 413 -> "Payload Too Large";
        case 431 -> "Request Header Fields Too Large";
        case 500 -> "Internal Server Error";
        default -> "Response";
      };
    }

    @Override
    public void close() {
      // Only the first close after a successful start acts. Later calls return at once.
      if (!running.compareAndSet(true, false)) return;
      // Closing the listening socket wakes the blocked accept so the accept loop can see running
      // is false.
      closeQuietly(serverSocket);
      serverSocket = null;
      if (workers != null) {
        // shutdownNow interrupts the workers. Their sockets are closed by handleSocket's
        // try-with-resources as each finishes.
        workers.shutdownNow();
        workers = null;
      }
      if (acceptThread != null) {
        acceptThread.interrupt();
        // The port is only released once the blocked accept() has returned, so a restart on the
        // same port waits for the accept thread.
        try { acceptThread.join(1_000L); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        acceptThread = null;
      }
    }

    /**
     * Accepts null so that start's failure path can call it before the socket exists.
     */
    private static void closeQuietly(ServerSocket socket) {
      if (socket == null) return;
      try { socket.close(); } catch (IOException ignored) {}
    }
  }
}
