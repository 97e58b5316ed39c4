// Stand-in for the Paper API (see README): only the members that FearTheArmor and the stand-in server use.
// The stand-in server calls init before onEnable, in place of the real plugin loader.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
  private Server server;
  private File configFile;
  private Logger logger;
  private FileConfiguration config;

  public final void init(Server server, File dataFolder, String name) {
    this.server = server;
    configFile = new File(dataFolder, "config.yml");
    // Records print to standard output instead of passing to the server's logger as in Bukkit.
    logger = Logger.getAnonymousLogger();
    logger.setUseParentHandlers(false);
    logger.addHandler(new Handler() {
      @Override public void publish(LogRecord record) { System.out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()); }
      @Override public void flush() {}
      @Override public void close() {}
    });
  }

  public void onEnable() {}

  public void onDisable() {}

  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    return false;
  }

  public Server getServer() { return server; }
  public Logger getLogger() { return logger; }

  public FileConfiguration getConfig() {
    if (config == null) reloadConfig();
    return config;
  }

  public void reloadConfig() {
    // Unlike Bukkit, no defaults from the jar's config.yml are set, so keys absent from the file
    // on disk read as absent.
    config = new FileConfiguration();
    try {
      if (configFile.exists()) config.load(configFile);
    } catch (IOException error) {
      logger.severe("Could not load " + configFile + ": " + error.getMessage());
    }
  }

  public void saveConfig() {
    try {
      getConfig().save(configFile);
    } catch (IOException error) {
      logger.severe("Could not save config to " + configFile + ": " + error.getMessage());
    }
  }

  public void saveDefaultConfig() {
    if (configFile.exists()) return;
    try (InputStream resource = getClass().getClassLoader().getResourceAsStream("config.yml")) {
      if (resource == null) throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
      Files.createDirectories(configFile.getParentFile().toPath());
      Files.copy(resource, configFile.toPath());
    } catch (IOException error) {
      logger.severe("Could not save config.yml to " + configFile + ": " + error.getMessage());
    }
  }
}
