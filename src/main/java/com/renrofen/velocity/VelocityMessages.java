/*
 * Loads the plugin's chat messages from messages.properties in its data directory, writing a
 * default file first if none exists, and turns message keys into coloured Adventure components.
 * Callers must run load() before any lookup; until then props is empty and every key gives the
 * missing-key fallback text. getRaw looks up a key, fills in {prefix} and then the caller's
 * placeholder pairs; get and getKick parse ampersand colour codes into a Component, and send
 * delivers that to a command source.
 */
package com.renrofen.velocity;

import com.velocitypowered.api.command.CommandSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Holds one Properties snapshot at a time; each successful load() replaces it as a whole, so a key
 * deleted from the file falls back to the missing-key text after a reload.
 */
public class VelocityMessages {

    /**
     * Property keys used by callers; PREFIX is also read on every lookup and substituted wherever
     * a message contains {prefix}.
     */
    public static final String PREFIX               = "general.prefix";
    public static final String NO_PERMISSION         = "general.no-permission";
    public static final String INVALID_IP            = "general.invalid-ip";
    /**
     * Read by getKick; the default value spans several lines on the kick screen through escaped
     * newlines.
     */
    public static final String KICK_MESSAGE          = "kick.message";
    public static final String ALLOW_ADDED           = "vpnallow.added";
    public static final String ALLOW_ALREADY         = "vpnallow.already-allowed";
    public static final String ALLOW_REMOVED         = "vpnallow.removed";
    public static final String ALLOW_NOT_FOUND       = "vpnallow.not-found";
    public static final String ALLOW_LIST_HEADER     = "vpnallow.list-header";
    public static final String ALLOW_LIST_EMPTY      = "vpnallow.list-empty";
    public static final String ALLOW_LIST_ENTRY      = "vpnallow.list-entry";
    public static final String BLOCK_ADDED           = "vpnblock.added";
    public static final String BLOCK_ALREADY         = "vpnblock.already-blocked";
    public static final String BLOCK_REMOVED         = "vpnblock.removed";
    public static final String BLOCK_NOT_FOUND       = "vpnblock.not-found";
    public static final String BLOCK_LIST_HEADER     = "vpnblock.list-header";
    public static final String BLOCK_LIST_EMPTY      = "vpnblock.list-empty";
    public static final String BLOCK_LIST_ENTRY      = "vpnblock.list-entry";
    public static final String BLOCK_CHECK_HEADER    = "vpnblock.check-header";
    public static final String BLOCK_CHECK_BLOCKED   = "vpnblock.check-blocked";
    public static final String BLOCK_CHECK_ALLOWED   = "vpnblock.check-allowed";
    public static final String LIST_SUMMARY_HEADER   = "vpnlist.summary-header";
    public static final String LIST_SUMMARY_BLOCKED  = "vpnlist.summary-blocked";
    public static final String LIST_SUMMARY_ALLOWED  = "vpnlist.summary-allowed";
    public static final String LIST_SUMMARY_USERS    = "vpnlist.summary-users";
    public static final String LIST_HINT             = "vpnlist.hint";
    public static final String USER_ADDED            = "vpnuser.added";
    public static final String USER_ALREADY          = "vpnuser.already-bypassed";
    public static final String USER_REMOVED          = "vpnuser.removed";
    public static final String USER_NOT_FOUND        = "vpnuser.not-found";
    public static final String USER_LIST_HEADER      = "vpnuser.list-header";
    public static final String USER_LIST_EMPTY       = "vpnuser.list-empty";
    public static final String USER_LIST_ENTRY       = "vpnuser.list-entry";
    public static final String USER_CHECK_HEADER     = "vpnuser.check-header";
    public static final String USER_CHECK_BYPASS     = "vpnuser.check-bypass";
    public static final String USER_OFFLINE          = "vpnuser.offline";
    public static final String UPDATE_STARTING       = "vpnupdate.starting";
    public static final String UPDATE_SUCCESS        = "vpnupdate.success";
    public static final String UPDATE_FAILED         = "vpnupdate.failed";
    public static final String UPDATE_RELOAD_START   = "vpnupdate.reload-start";
    public static final String UPDATE_RELOAD_DONE    = "vpnupdate.reload-done";
    public static final String UPDATE_NO_FILES       = "vpnupdate.no-files";
    public static final String UPDATE_STATUS_HEADER  = "vpnupdate.status-header";
    public static final String UPDATE_STATUS_FILE    = "vpnupdate.status-file";
    public static final String UPDATE_STATUS_MISSING = "vpnupdate.status-missing";
    public static final String UPDATE_STATUS_MEMORY  = "vpnupdate.status-memory";
    public static final String UPDATE_BACKUPS_HEADER = "vpnupdate.backups-header";
    public static final String UPDATE_BACKUPS_EMPTY  = "vpnupdate.backups-empty";
    public static final String UPDATE_BACKUPS_ENTRY  = "vpnupdate.backups-entry";

    private final RenroFenVelocity plugin;
    private final Path msgFile;
    /**
     * Starts empty and is swapped for a freshly filled instance by load(), never edited in place.
     */
    private Properties props = new Properties();

    /**
     * Parses legacy '&' colour and format codes such as &c or &l into styled components.
     */
    private static final LegacyComponentSerializer LEGACY =
            LegacyComponentSerializer.legacyAmpersand();

    public VelocityMessages(RenroFenVelocity plugin) {
        this.plugin  = plugin;
        // Only resolves the path; nothing is read or created on disk until load() runs.
        this.msgFile = plugin.getDataDirectory().resolve("messages.properties");
    }

    public void load() {
        // Seeds the file on first run. If writing fails, the open below throws an IOException that
        // is caught and logged, and the previous messages stay in use.
        if (!Files.exists(msgFile)) writeDefaults();
        try (InputStream is = Files.newInputStream(msgFile)) {
            // The new Properties is created only after the stream opens, so an unreadable file
            // keeps the old messages; a failure part-way through parsing leaves a partly filled
            // set.
            props = new Properties();
            // Reads through a UTF-8 reader instead of Properties.load(InputStream), which assumes
            // ISO-8859-1, so non-ASCII text written by writeDefaults or by an editor in UTF-8
            // survives.
            props.load(new InputStreamReader(is, StandardCharsets.UTF_8));
            plugin.getLogger().info("[RenroFen] messages.properties loaded.");
        } catch (IOException e) {
            plugin.getLogger().error("[RenroFen] Failed to load messages.properties: " + e.getMessage());
        }
    }

    public String getRaw(String key, String... r) {
        // This built-in prefix applies only when the file has no general.prefix entry.
        String prefix = props.getProperty(PREFIX, "&8[&cRenroFen&8] &r");
        // A missing key yields visible red text naming the key instead of null, so callers never
        // need a null check. {prefix} is replaced first, so placeholders inside the prefix text
        // are also filled by the pairs below.
        String raw    = props.getProperty(key, "&c[RenroFen] Missing: " + key)
                .replace("{prefix}", prefix);
        // Replacements run in order over the growing string, so a value inserted by an earlier
        // pair can itself be matched by a later pair's placeholder.
        for (int i = 0; i + 1 < r.length; i += 2)
            raw = raw.replace("{" + r[i] + "}", r[i + 1]);
        return raw;
    }

    /**
     * Colour codes are parsed after all substitution, so codes inside the message and inside
     * substituted values are both applied.
     */
    public Component get(String key, String... r) {
        return LEGACY.deserialize(getRaw(key, r));
    }

    /**
     * Convenience for command handlers: resolves, colours and sends in one call to a player or the
     * console.
     */
    public void send(CommandSource target, String key, String... r) {
        target.sendMessage(get(key, r));
    }

    /**
     * Takes no placeholders; {prefix} is still filled if an edited kick message contains it.
     */
    public Component getKick() {
        return LEGACY.deserialize(getRaw(KICK_MESSAGE));
    }

    /**
     * The doubled backslashes in the kick lines write a literal \n into the file, which Properties
     * decodes back into real newlines; a single backslash would break the value across lines and
     * drop the later text into separate bogus entries.
     */
    private void writeDefaults() {
        String content = ""
            + "# RenroFen Velocity - messages.properties\n"
            + "# Supports & colour codes. Use {placeholder} syntax.\n"
            + "\n"
            + "general.prefix=&8[&cRenroFen&8] &r\n"
            + "general.no-permission={prefix}&cYou do not have permission to use this command.\n"
            + "general.invalid-ip={prefix}&c&l{ip}&r&c is not a valid IP address.\n"
            + "\n"
            + "kick.message=&c&lConnection Refused\\n"
            + "&7VPN and proxy connections are not permitted.\\n"
            + "&7Contact an administrator if you believe this is a mistake.\n"
            + "\n"
            + "vpnallow.added={prefix}&a{ip} &7has been added to the &aIP allow-list&7.\n"
            + "vpnallow.already-allowed={prefix}&e{ip} &7is already on the allow-list.\n"
            + "vpnallow.removed={prefix}&a{ip} &7has been removed from the &aIP allow-list&7.\n"
            + "vpnallow.not-found={prefix}&e{ip} &7was not found on the allow-list.\n"
            + "vpnallow.list-header={prefix}&aAllowed IPs &8(&f{count}&8):\n"
            + "vpnallow.list-empty={prefix}&7The IP allow-list is empty.\n"
            + "vpnallow.list-entry=  &8- &f{ip}\n"
            + "\n"
            + "vpnblock.added={prefix}&c{ip} &7has been added to the &cIP block-list&7.\n"
            + "vpnblock.already-blocked={prefix}&e{ip} &7is already on the block-list.\n"
            + "vpnblock.removed={prefix}&a{ip} &7has been removed from the block-list.\n"
            + "vpnblock.not-found={prefix}&e{ip} &7was not found on the block-list.\n"
            + "vpnblock.list-header={prefix}&cBlocked IPs &8(&f{count}&8):\n"
            + "vpnblock.list-empty={prefix}&7The IP block-list is empty.\n"
            + "vpnblock.list-entry=  &8- &f{ip}\n"
            + "vpnblock.check-header={prefix}&eStatus for &f{ip}&e:\n"
            + "vpnblock.check-blocked=  &7Manually Blocked: {value}\n"
            + "vpnblock.check-allowed=  &7Manually Allowed: {value}\n"
            + "\n"
            + "vpnlist.summary-header={prefix}&e--- RenroFen List Summary ---\n"
            + "vpnlist.summary-blocked=  &cBlocked IPs:    &f{count}\n"
            + "vpnlist.summary-allowed=  &aAllowed IPs:    &f{count}\n"
            + "vpnlist.summary-users=  &bBypass Players: &f{count}\n"
            + "vpnlist.hint=  &8Run &7/vpnlist blocked&8|&7allowed&8|&7users &8for full listings.\n"
            + "\n"
            + "vpnuser.added={prefix}&a{player} &7added to the &abypass list&7.\n"
            + "vpnuser.already-bypassed={prefix}&e{player} &7is already on the bypass list.\n"
            + "vpnuser.removed={prefix}&a{player} &7removed from the bypass list.\n"
            + "vpnuser.not-found={prefix}&e{player} &7was not found on the bypass list.\n"
            + "vpnuser.list-header={prefix}&bBypass Players &8(&f{count}&8):\n"
            + "vpnuser.list-empty={prefix}&7The bypass list is empty.\n"
            + "vpnuser.list-entry=  &8- &f{player}\n"
            + "vpnuser.check-header={prefix}&eBypass status for &f{player}&e:\n"
            + "vpnuser.check-bypass=  &7Bypass: {value}\n"
            + "vpnuser.offline={prefix}&c{player} &7is not currently connected to the proxy.\n"
            + "\n"
            + "vpnupdate.starting={prefix}&eDownloading lists... &8(async - you will be notified)\n"
            + "vpnupdate.success={prefix}&aUpdate complete! &f{v4} &7IPv4 + &f{v6} &7IPv6 CIDRs now active.\n"
            + "vpnupdate.failed={prefix}&cDownload failed. Check console. Existing local files will be used.\n"
            + "vpnupdate.reload-start={prefix}&eReloading CIDR matcher from local files...\n"
            + "vpnupdate.reload-done={prefix}&aMatcher reloaded: &f{v4} &7IPv4 + &f{v6} &7IPv6 CIDRs.\n"
            + "vpnupdate.no-files={prefix}&cNo local list files found. Run &f/vpnupdate &cto download.\n"
            + "vpnupdate.status-header={prefix}&e--- RenroFen List Status ---\n"
            + "vpnupdate.status-file=  &a{file} &8-> &f{size} KB &8| &7Updated: &f{date}\n"
            + "vpnupdate.status-missing=  &c{file} &8-> &cNOT FOUND\n"
            + "vpnupdate.status-memory=  &7In memory: &f{v4} &7IPv4 + &f{v6} &7IPv6 CIDRs\n"
            + "vpnupdate.backups-header={prefix}&eBackup files &8({count}&8):\n"
            + "vpnupdate.backups-empty={prefix}&7No backup files found.\n"
            + "vpnupdate.backups-entry=  &8- &7{file} &8(&f{size} KB&8, &f{date}&8)\n";
        try {
            // The data directory may not exist on first start; createDirectories does nothing if
            // it is already there.
            Files.createDirectories(msgFile.getParent());
            // Creates or overwrites the file, but it is only reached when the file was absent, so
            // edits by the server owner are never replaced.
            Files.write(msgFile, content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Only logged; load() then fails to open the file and logs its own error, leaving
            // every lookup on the fallback text.
            plugin.getLogger().error("[RenroFen] Could not write messages.properties: " + e.getMessage());
        }
    }
}
