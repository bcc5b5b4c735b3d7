/*
 * Reads settings from config.properties in the plugin's data directory and exposes them through
 * typed getters with built-in defaults. load first writes a default file if none exists, then
 * replaces the in-memory Properties. Every getter reads that object, so edited values take effect
 * only after load runs again.
 */
package com.renrofen.velocity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class VelocityConfigManager {

    private final RenroFenVelocity plugin;
    private final Path configFile;
    /**
     * Empty until load runs, so getters called earlier return their defaults.
     */
    private Properties props = new Properties();

    public VelocityConfigManager(RenroFenVelocity plugin) {
        this.plugin      = plugin;
        this.configFile  = plugin.getDataDirectory().resolve("config.properties");
    }

    public void load() {
        // A failure to write the defaults is only logged, and the read below then fails and logs
        // as well.
        if (!Files.exists(configFile)) writeDefaults();
        try (InputStream in = Files.newInputStream(configFile)) {
            // Replaced only after the stream opened, so an unreadable file leaves the previous
            // settings in effect.
            props = new Properties();
            // Properties.load with an InputStream decodes as ISO-8859-1, so non-ASCII values are
            // read as Latin-1 even though the defaults are written as UTF-8.
            props.load(in);
            plugin.getLogger().info("[RenroFen] config.properties loaded.");
        } catch (IOException e) {
            plugin.getLogger().error("[RenroFen] Failed to load config.properties: " + e.getMessage());
        }
    }

    private void writeDefaults() {
        String def =
                "# RenroFen Velocity config\n" +
                "# by exampledev\n\n" +
                "# Database: sqlite or mysql\n" +
                "database.type=sqlite\n\n" +
                "# MySQL settings (only used when database.type=mysql)\n" +
                "database.mysql.host=localhost\n" +
                "database.mysql.port=3306\n" +
                "database.mysql.database=renrofen\n" +
                "database.mysql.username=root\n" +
                "database.mysql.password=\n" +
                "database.mysql.use-ssl=false\n" +
                "database.mysql.connect-timeout-ms=5000\n\n" +
                "# Blocklists - set false to disable individual lists\n" +
                "lists.firehol-level1=true\n" +
                "lists.firehol-anonymous=true\n" +
                "lists.x4bnet-vpn=true\n" +
                "lists.x4bnet-datacenter=true\n\n" +
                "# Hours between list re-downloads (0 = always download on start)\n" +
                "firehol.update-interval-hours=24\n" +
                "firehol.force-update-on-start=false\n\n" +
                "# Reverse-DNS hostname heuristic\n" +
                "reverse-dns-check=true\n\n" +
                "# Log connection results to console\n" +
                "log-connections=true\n";
        try {
            // Creates the data directory first, because writing the file fails when its parent is
            // missing.
            Files.createDirectories(configFile.getParent());
            Files.write(configFile, def.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            plugin.getLogger().error("[RenroFen] Failed to write default config.properties: " + e.getMessage());
        }
    }

    /**
     * String values come back untrimmed, unlike in the boolean and int getters.
     */
    public String  get(String key, String def)      { return props.getProperty(key, def); }
    /**
     * A missing key gives the default. Any present value other than "true", ignoring case and
     * surrounding spaces, counts as false, so "yes" reads false.
     */
    public boolean getBoolean(String key, boolean d){ String v=props.getProperty(key); return v==null?d:v.trim().equalsIgnoreCase("true"); }
    /**
     * Non-numeric text falls back to the default, e.g. "24h" for the update interval yields 24.
     */
    public int     getInt(String key, int def)      { try { return Integer.parseInt(props.getProperty(key,String.valueOf(def)).trim()); } catch (NumberFormatException e) { return def; } }

    public String getDatabaseType()   { return get("database.type", "sqlite"); }
    public String getMysqlHost()      { return get("database.mysql.host", "localhost"); }
    public int    getMysqlPort()      { return getInt("database.mysql.port", 3306); }
    public String getMysqlDatabase()  { return get("database.mysql.database", "renrofen"); }
    public String getMysqlUsername()  { return get("database.mysql.username", "root"); }
    public String getMysqlPassword()  { return get("database.mysql.password", ""); }
    public boolean isMysqlSsl()       { return getBoolean("database.mysql.use-ssl", false); }
    public int    getMysqlTimeout()   { return getInt("database.mysql.connect-timeout-ms", 5000); }

    /**
     * Reads "lists." plus the name, e.g. "x4bnet-vpn" reads lists.x4bnet-vpn; lists absent from
     * the file count as enabled.
     */
    public boolean isListEnabled(String name)  { return getBoolean("lists."+name, true); }
    public int     getUpdateIntervalHours()    { return getInt("firehol.update-interval-hours", 24); }
    public boolean isForceUpdateOnStart()      { return getBoolean("firehol.force-update-on-start", false); }
    public boolean isReverseDnsCheck()         { return getBoolean("reverse-dns-check", true); }
    public boolean isLogConnections()          { return getBoolean("log-connections", true); }
}
