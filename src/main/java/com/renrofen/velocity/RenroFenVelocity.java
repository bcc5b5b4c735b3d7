/*
 * Velocity plugin entry point that builds the plugin's components on proxy start and exposes them
 * through getters that the commands use. onProxyInitialize loads config and messages and then
 * connects the database. If the connection fails it stops there, leaving the later components null
 * and registering no listener or commands. Otherwise it creates the permission hook, updater and
 * matcher, starts a background update followed by reloadMatcher, and registers the login listener
 * and the five commands. reloadMatcher is the shared step that turns the enabled list files into
 * the matcher's contents, and /vpnupdate calls it too.
 */
package com.renrofen.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RenroFen for Velocity — blocks connections using the Firehol and X4BNet CIDR lists.
 * Sets up config, messages, database, list updater, CIDR matcher, login listener and commands.
 */
@Plugin(
        id = "renrofen",
        name = "RenroFen",
        version = "1.0.0",
        description = "Key-free VPN/proxy blocking for Velocity using Firehol & X4BNet CIDR lists",
        authors = "northwindworks"
)
public class RenroFenVelocity {

    private final ProxyServer    server;
    private final Logger         logger;
    private final Path           dataDirectory;

    /**
     * These fields are assigned in onProxyInitialize, not in the constructor, so they stay null
     * until the initialize event runs. The fields created after the database stay null if it fails
     * to connect.
     */
    private VelocityConfigManager     configManager;
    private VelocityMessages          messages;
    private VelocityDatabaseManager   databaseManager;
    private VelocityFireholUpdater    fireholUpdater;
    private VelocityCidrMatcher         cidrMatcher;
    private VelocityLuckPermsHook      luckPerms;

    /**
     * Velocity injects the proxy and this plugin's data directory. The logger is created by name
     * instead of being injected, so its lines carry "RenroFen".
     */
    @Inject
    public RenroFenVelocity(ProxyServer server, @DataDirectory Path dataDirectory) {
        this.server        = server;
        this.dataDirectory = dataDirectory;
        this.logger        = LoggerFactory.getLogger("RenroFen");
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        printBanner();
        // A failure to create the directory is only logged, and startup continues rather than
        // stopping here.
        try { Files.createDirectories(dataDirectory); }
        catch (IOException e) { logger.error("Could not create data directory: " + e.getMessage()); }

        // Config and messages
        configManager = new VelocityConfigManager(this);
        // Config loads before the database connects; a connection failure tells the operator to
        // check the database settings in config.properties.
        configManager.load();
        messages = new VelocityMessages(this);
        messages.load();

        // Database — must succeed before anything else
        databaseManager = new VelocityDatabaseManager(this);
        try {
            databaseManager.connect();
        } catch (SQLException e) {
            logger.error("[RenroFen] FATAL: Could not connect to database: " + e.getMessage());
            logger.error("[RenroFen] Check database settings in config.properties and restart.");
            logger.error("[RenroFen] For SQLite: ensure sqlite-jdbc-3.45.3.0.jar is in your velocity/libs/ folder.");
            logger.error("[RenroFen] Download from: https://github.com/xerial/sqlite-jdbc/releases");
            // Returning here means the permission hook, updater, matcher, login listener and
            // commands are never created, so only shutdown handling remains active.
            return; // Don't register anything — plugin disabled
        }

        luckPerms      = new VelocityLuckPermsHook(this);
        fireholUpdater = new VelocityFireholUpdater(this);
        cidrMatcher    = new VelocityCidrMatcher(this);

        // Download lists on startup (async)
        CompletableFuture.runAsync(() -> {
            // With force-update-on-start set, the lists are downloaded on every start; otherwise
            // updateIfNeeded receives the configured interval in hours and makes the decision.
            if (configManager.isForceUpdateOnStart()) {
                fireholUpdater.forceUpdate();
            } else {
                fireholUpdater.updateIfNeeded(configManager.getUpdateIntervalHours());
            }
            // reloadMatcher runs after either path on the same background thread, so the matcher
            // is built from the files on disk whatever the update's outcome. The listener and
            // commands below are registered without waiting for this task.
            reloadMatcher();
        });

        // Events
        server.getEventManager().register(this, new VelocityLoginListener(this));

        // Commands
        CommandManager cm = server.getCommandManager();
        registerCmd(cm, "vpnallow",  new IPAllowCommand(this));
        registerCmd(cm, "vpnblock",  new IPBlockCommand(this));
        registerCmd(cm, "vpnlist",   new IPListCommand(this));
        registerCmd(cm, "vpnuser",   new IPUserCommand(this));
        registerCmd(cm, "vpnupdate", new IPUpdateCommand(this));

    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // databaseManager is assigned before connect is attempted, so it is non-null here even
        // after a failed connection; it is null only if initialization never reached that
        // assignment.
        if (databaseManager != null) databaseManager.disconnect();
        logger.info("Database disconnected. RenroFen disabled.");
    }

    private void registerCmd(CommandManager cm, String name, SimpleCommand command) {
        // plugin(this) ties each command to this plugin, and since no aliases are added, each
        // command answers only to its one name.
        cm.register(cm.metaBuilder(name).plugin(this).build(), command);
    }

    /** Reload the CIDR matcher from the enabled list files. */
    public void reloadMatcher() {
        // Only enabled lists are collected, whether or not their files exist on disk. For example,
        // with only firehol-level1 and x4bnet-vpn enabled, two files are passed and the log reads
        // "from 2 list(s)"; with none enabled, the matcher receives an empty array.
        List<File> files = new ArrayList<>();
        if (configManager.isListEnabled("firehol-level1"))     files.add(fireholUpdater.getLevel1File());
        if (configManager.isListEnabled("firehol-anonymous"))  files.add(fireholUpdater.getAnonFile());
        if (configManager.isListEnabled("x4bnet-vpn"))         files.add(fireholUpdater.getX4BNetVpnFile());
        if (configManager.isListEnabled("x4bnet-datacenter"))  files.add(fireholUpdater.getX4BNetDcFile());

        cidrMatcher.load(files.toArray(new File[0]));
        logger.info("Matcher ready: " + cidrMatcher.getV4Count() + " IPv4, "
                + cidrMatcher.getV6Count() + " IPv6 CIDRs from " + files.size() + " list(s).");
    }

    /**
     * A fire-and-forget helper on the common ForkJoinPool; the returned future is dropped, so the
     * caller cannot wait for the task or observe its exceptions.
     */
    public void runAsync(Runnable task) { CompletableFuture.runAsync(task); }

    private void printBanner() {
        logger.info("                                              ");
        logger.info("                   ▄▄                         ");
        logger.info("            ▀▀     ██                         ");
        logger.info("▄█▀▀▀ ▄████ ██  ▄████ ▄████ ▄█▀█▄ ▄███▄ ████▄ ");
        logger.info("▀███▄ ██ ██ ██  ██ ██ ██ ██ ██▄█▀ ██ ██ ██ ██ ");
        logger.info("▄▄▄█▀ ▀████ ██▄ ▀████ ▀████ ▀█▄▄▄ ▀███▀ ██ ██ ");
        logger.info("         ██              ██                   ");
        logger.info("         ▀▀            ▀▀▀                    ");
        logger.info("                                              ");
        logger.info("                     ▄▄                       ");
        logger.info("       ██            ██ ▀▀                    ");
        logger.info("▄█▀▀▀ ▀██▀▀ ██ ██ ▄████ ██  ▄███▄ ▄█▀▀▀       ");
        logger.info("▀███▄  ██   ██ ██ ██ ██ ██  ██ ██ ▀███▄       ");
        logger.info("▄▄▄█▀  ██   ▀██▀█ ▀████ ██▄ ▀███▀ ▄▄▄█▀       ");
        logger.info("                                              ");
        logger.info("  v1.0  by northwindworks  |  Velocity RenroFen");
        logger.info("                                              ");
    }

    /**
     * The component getters return null until onProxyInitialize has assigned their fields. The
     * components created after the database stay null if the connection failed.
     */
    public ProxyServer              getServer()          { return server; }
    public Logger                   getLogger()          { return logger; }
    public Path                     getDataDirectory()   { return dataDirectory; }
    public VelocityConfigManager      getConfigManager()      { return configManager; }
    public VelocityMessages           getMessages()           { return messages; }
    public VelocityDatabaseManager    getDatabaseManager()    { return databaseManager; }
    public VelocityFireholUpdater     getFireholUpdater()     { return fireholUpdater; }
    public VelocityCidrMatcher          getCidrMatcher()        { return cidrMatcher; }
    public VelocityLuckPermsHook      getLuckPerms()          { return luckPerms; }
}
