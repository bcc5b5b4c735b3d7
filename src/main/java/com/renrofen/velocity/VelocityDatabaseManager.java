/*
 * Stores blocked addresses, allowed addresses and bypass player names in SQL tables, and mirrors
 * each in an in-memory HashSet so the is-methods never query the database. connect opens SQLite or
 * MySQL as chosen by the config, creates the tables if absent and fills the caches. Each add or
 * remove checks the cache first, calls ensureConnected, runs its statement, and updates the cache
 * only after the statement succeeds. Player names are lowercased everywhere; addresses are stored
 * and compared as exact strings.
 */
package com.renrofen.velocity;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

public class VelocityDatabaseManager {

    private final RenroFenVelocity plugin;
    private Connection connection;
    /**
     * Read once in the constructor; if the config has not been loaded yet, the getter's default
     * "sqlite" is used.
     */
    private final boolean isMySQL;

    private final Set<String> blockedIPs  = new HashSet<>();
    private final Set<String> allowedIPs  = new HashSet<>();
    private final Set<String> bypassPlayers = new HashSet<>();

    public VelocityDatabaseManager(RenroFenVelocity plugin) {
        this.plugin  = plugin;
        this.isMySQL = plugin.getConfigManager().getDatabaseType().equalsIgnoreCase("mysql");
    }


    public void connect() throws SQLException {
        if (isMySQL) connectMySQL();
        else         connectSQLite();
        // The tables must exist before loadCache queries them.
        createTables();
        loadCache();
        plugin.getLogger().info("[RenroFen] Database (" + (isMySQL ? "MySQL" : "SQLite") + ") connected. "
            + "Loaded " + blockedIPs.size() + " blocked, "
            + allowedIPs.size() + " allowed, "
            + bypassPlayers.size() + " bypass entries.");
    }

    private void connectSQLite() throws SQLException {
        File db = plugin.getDataDirectory().resolve("renrofen.db").toFile();
        try {
            // A missing SQLite driver class is ignored here; getConnection below then throws if no
            // driver accepts the URL.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException ignored) {}
        connection = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
        try (Statement st = connection.createStatement()) {
            // WAL journaling lets reads run during writes, and NORMAL sync lowers the fsync cost
            // of each commit.
            st.execute("PRAGMA journal_mode=WAL");
            st.execute("PRAGMA synchronous=NORMAL");
        }
        plugin.getLogger().info("[RenroFen] SQLite: " + db.getAbsolutePath());
    }

    private void connectMySQL() throws SQLException {
        VelocityConfigManager cfg = plugin.getConfigManager();
        String url = String.format(
            "jdbc:mysql://%s:%d/%s?useSSL=%b&connectTimeout=%d&autoReconnect=true&characterEncoding=UTF-8",
            cfg.getMysqlHost(), cfg.getMysqlPort(), cfg.getMysqlDatabase(),
            cfg.isMysqlSsl(), cfg.getMysqlTimeout()
        );
        try {
            // Tries the newer MySQL driver class name, then the older one, and throws SQLException
            // only when neither can be loaded.
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            try {
                Class.forName("com.mysql.jdbc.Driver");
            } catch (ClassNotFoundException e2) {
                throw new SQLException("MySQL driver not found", e2);
            }
        }
        connection = DriverManager.getConnection(url, cfg.getMysqlUsername(), cfg.getMysqlPassword());
        plugin.getLogger().info("[RenroFen] MySQL: " + cfg.getMysqlHost() + ":"
            + cfg.getMysqlPort() + "/" + cfg.getMysqlDatabase());
    }

    private void createTables() throws SQLException {
        try (Statement st = connection.createStatement()) {
            // 45 characters fits the longest textual IPv6 form; added holds epoch milliseconds
            // from System.currentTimeMillis.
            st.execute("CREATE TABLE IF NOT EXISTS renrofen_blocked_ips ("
                + "ip VARCHAR(45) NOT NULL, added BIGINT NOT NULL DEFAULT 0, PRIMARY KEY(ip))");
            st.execute("CREATE TABLE IF NOT EXISTS renrofen_allowed_ips ("
                + "ip VARCHAR(45) NOT NULL, added BIGINT NOT NULL DEFAULT 0, PRIMARY KEY(ip))");
            st.execute("CREATE TABLE IF NOT EXISTS renrofen_bypass_players ("
                + "name VARCHAR(64) NOT NULL, added BIGINT NOT NULL DEFAULT 0, PRIMARY KEY(name))");
        }
    }

    private void loadCache() throws SQLException {
        // Cleared first, so a reconnect through ensureConnected replaces the caches with the table
        // contents instead of merging.
        blockedIPs.clear(); allowedIPs.clear(); bypassPlayers.clear();
        try (Statement st = connection.createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT ip FROM renrofen_blocked_ips"))
                { while (rs.next()) blockedIPs.add(rs.getString("ip")); }
            try (ResultSet rs = st.executeQuery("SELECT ip FROM renrofen_allowed_ips"))
                { while (rs.next()) allowedIPs.add(rs.getString("ip")); }
            try (ResultSet rs = st.executeQuery("SELECT name FROM renrofen_bypass_players"))
                { while (rs.next()) bypassPlayers.add(rs.getString("name").toLowerCase()); }
        }
    }


    private void ensureConnected() {
        try {
            // isValid waits up to 2 seconds. A failed reconnect is only logged, and the caller
            // then runs its statement on whatever connection the field holds.
            if (connection == null || connection.isClosed() || !connection.isValid(2)) {
                plugin.getLogger().warn("[RenroFen] DB connection lost \u2014 reconnecting...");
                disconnect();
                connect();
            }
        } catch (SQLException e) {
            plugin.getLogger().error("[RenroFen] DB reconnect failed: " + e.getMessage());
        }
    }


    /**
     * Returns the cache set itself, not a copy, so it reflects later adds and removes.
     */
    public Set<String> getBlockedIPs()     { return blockedIPs; }
    public boolean isBlocked(String ip)    { return blockedIPs.contains(ip); }

    public boolean addBlockedIP(String ip) {
        // A cache hit returns false without touching the database; false is also returned when the
        // insert throws.
        if (blockedIPs.contains(ip)) return false;
        ensureConnected();
        try {
            // The ignore-duplicate insert syntax differs between the two databases. A row present
            // in the table but not in the cache is left untouched and still reported as added.
            String sql = isMySQL
                ? "INSERT IGNORE INTO renrofen_blocked_ips(ip,added) VALUES(?,?)"
                : "INSERT OR IGNORE INTO renrofen_blocked_ips(ip,added) VALUES(?,?)";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, ip);
                ps.setLong(2, System.currentTimeMillis());
                ps.executeUpdate();
            }
            // The cache changes only after executeUpdate returns, so a thrown SQLException leaves
            // the set unchanged.
            blockedIPs.add(ip);
            return true;
        } catch (SQLException e) {
            plugin.getLogger().error("addBlockedIP failed: " + e.getMessage());
            return false;
        }
    }

    public boolean removeBlockedIP(String ip) {
        // Removal is gated on the cache, so a row present only in the table is not deleted and
        // false is returned.
        if (!blockedIPs.contains(ip)) return false;
        ensureConnected();
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM renrofen_blocked_ips WHERE ip=?")) {
            ps.setString(1, ip);
            ps.executeUpdate();
            blockedIPs.remove(ip);
            return true;
        } catch (SQLException e) {
            plugin.getLogger().error("removeBlockedIP failed: " + e.getMessage());
            return false;
        }
    }

    public Set<String> getAllowedIPs()       { return allowedIPs; }
    public boolean isAllowedIP(String ip)    { return allowedIPs.contains(ip); }

    public boolean addAllowedIP(String ip) {
        // Same flow as addBlockedIP, against the allowed table and set.
        if (allowedIPs.contains(ip)) return false;
        ensureConnected();
        try {
            String sql = isMySQL
                ? "INSERT IGNORE INTO renrofen_allowed_ips(ip,added) VALUES(?,?)"
                : "INSERT OR IGNORE INTO renrofen_allowed_ips(ip,added) VALUES(?,?)";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, ip);
                ps.setLong(2, System.currentTimeMillis());
                ps.executeUpdate();
            }
            allowedIPs.add(ip);
            return true;
        } catch (SQLException e) {
            plugin.getLogger().error("addAllowedIP failed: " + e.getMessage());
            return false;
        }
    }

    public boolean removeAllowedIP(String ip) {
        if (!allowedIPs.contains(ip)) return false;
        ensureConnected();
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM renrofen_allowed_ips WHERE ip=?")) {
            ps.setString(1, ip);
            ps.executeUpdate();
            allowedIPs.remove(ip);
            return true;
        } catch (SQLException e) {
            plugin.getLogger().error("removeAllowedIP failed: " + e.getMessage());
            return false;
        }
    }

    public Set<String> getBypassPlayers()            { return bypassPlayers; }
    /**
     * The name is lowercased before lookup; a null name throws NullPointerException.
     */
    public boolean isBypassPlayer(String name)       { return bypassPlayers.contains(name.toLowerCase()); }

    public boolean addBypassPlayer(String name) {
        // Lowercasing before the cache check makes "Steve" a duplicate of "steve", and the
        // lowercase form is what gets stored.
        String n = name.toLowerCase();
        if (bypassPlayers.contains(n)) return false;
        ensureConnected();
        try {
            String sql = isMySQL
                ? "INSERT IGNORE INTO renrofen_bypass_players(name,added) VALUES(?,?)"
                : "INSERT OR IGNORE INTO renrofen_bypass_players(name,added) VALUES(?,?)";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, n);
                ps.setLong(2, System.currentTimeMillis());
                ps.executeUpdate();
            }
            bypassPlayers.add(n);
            return true;
        } catch (SQLException e) {
            plugin.getLogger().error("addBypassPlayer failed: " + e.getMessage());
            return false;
        }
    }

    public boolean removeBypassPlayer(String name) {
        String n = name.toLowerCase();
        // The same lowercased key is used for the cache check, the DELETE and the set removal, so
        // all three agree.
        if (!bypassPlayers.contains(n)) return false;
        ensureConnected();
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM renrofen_bypass_players WHERE name=?")) {
            ps.setString(1, n);
            ps.executeUpdate();
            bypassPlayers.remove(n);
            return true;
        } catch (SQLException e) {
            plugin.getLogger().error("removeBypassPlayer failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * The field is not cleared; ensureConnected sees the closed connection and connect assigns a
     * new one. Errors while closing are ignored.
     */
    public void disconnect() {
        if (connection != null) {
            try { connection.close(); } catch (SQLException ignored) {}
        }
    }
}
