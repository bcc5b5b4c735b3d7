package com.renrofen.velocity;

import static com.renrofen.velocity.Harness.contains;
import static com.renrofen.velocity.Harness.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each job of the plug-in, run as the stand-in proxy runs it. */
class JobsTest {

    private static final String KICK = "kicked: Connection Refused\nVPN and proxy connections are not permitted.";

    @TempDir Path root;
    Harness proxy;

    @BeforeEach
    void setUp() throws Exception {
        proxy = new Harness(root);
    }

    @AfterEach
    void tearDown() throws Exception {
        proxy.close();
    }

    @Test
    void startWritesItsFilesConnectsTheDatabaseLoadsTheListsAndRegistersTheCommands() throws Exception {
        contains(proxy.start(), "v1.0  by northwindworks  |  Velocity RenroFen",
                "config.properties loaded.", "messages.properties loaded.",
                "Database (SQLite) connected. Loaded 0 blocked, 0 allowed, 0 bypass entries.",
                "Saved firehol/firehol_level1.netset (3 CIDRs", "Saved firehol/firehol_anonymous.netset (2 CIDRs",
                "Saved firehol/x4bnet_vpn.netset (2 CIDRs", "Saved firehol/x4bnet_datacenter.netset (2 CIDRs",
                "Matcher ready: 8 IPv4, 1 IPv6 CIDRs from 4 list(s).");
        for (String file : new String[] {"config.properties", "messages.properties", "renrofen.db"})
            assertTrue(Files.exists(proxy.data(file)), file);
        for (String command : new String[] {"vpnallow list", "vpnblock list", "vpnlist", "vpnuser list", "vpnupdate status"})
            lacks(proxy.run(command), "Unknown command.");
    }

    @Test
    void stopDisconnectsTheDatabase() throws Exception {
        proxy.start();
        assertTrue(Files.exists(proxy.data("renrofen.db-wal")));
        contains(proxy.stop(), "Database disconnected. RenroFen disabled.");
        assertFalse(Files.exists(proxy.data("renrofen.db-wal")), "SQLite removes its WAL file when the last connection closes");
    }

    @Test
    void loginFromAListedAddressIsRefusedWithTheKickMessageAndOthersPass() throws Exception {
        proxy.start();
        String refused = proxy.run("connect bob 203.0.113.130");
        contains(refused, "bob (203.0.113.130) -> BLOCKED (CIDR match)", "[bob] " + KICK);
        contains(proxy.run("connect dave 198.51.100.8"), "dave (198.51.100.8) -> PASS", "dave connected");
        assertEquals("[dave]\n", proxy.run("tab vpnuser add "));
    }

    @Test
    void vpnallowAddsListsAndRemovesAddresses() throws Exception {
        proxy.start();
        contains(proxy.run("vpnallow add 203.0.113.5"), "[console] [RenroFen] 203.0.113.5 has been added to the IP allow-list.");
        contains(proxy.run("connect alex 203.0.113.5"), "alex (203.0.113.5) -> ALLOWED (IP allow-list)", "alex connected");
        contains(proxy.run("vpnallow add 203.0.113.5"), "203.0.113.5 is already on the allow-list.");
        contains(proxy.run("vpnallow list"), "Allowed IPs (1):", "- 203.0.113.5");
        contains(proxy.run("vpnallow add example.com"), "example.com is not a valid IP address.");
        contains(proxy.run("vpnallow remove 203.0.113.5"), "203.0.113.5 has been removed from the IP allow-list.");
        contains(proxy.run("vpnallow remove 203.0.113.5"), "203.0.113.5 was not found on the allow-list.");
        for (String usage : new String[] {"vpnallow", "vpnallow add", "vpnallow drop 203.0.113.5"})
            assertEquals("[console] Usage: /vpnallow <add|remove|list> [ip]\n", proxy.run(usage), usage);
    }

    @Test
    void vpnblockAddDisconnectsPlayersFromTheAddress() throws Exception {
        proxy.start();
        proxy.run("connect alex 198.51.100.8");
        contains(proxy.run("vpnblock add 198.51.100.8"), "[alex] disconnected: Connection Refused",
                "198.51.100.8 has been added to the IP block-list.");
        contains(proxy.run("as alex vpnlist"), "alex is not connected.");
        contains(proxy.run("connect alex 198.51.100.8"), "BLOCKED (manual block-list)", "[alex] " + KICK);
        contains(proxy.run("vpnblock check 198.51.100.8"), "Status for 198.51.100.8:",
                "Manually Blocked: Yes", "Manually Allowed: No");
        contains(proxy.run("vpnblock list"), "Blocked IPs (1):", "- 198.51.100.8");
        contains(proxy.run("vpnblock remove 198.51.100.8"), "198.51.100.8 has been removed from the block-list.");
        contains(proxy.run("vpnblock list"), "The IP block-list is empty.");
    }

    @Test
    void vpnlistShowsEachListAndTheSummary() throws Exception {
        proxy.start();
        proxy.run("vpnblock add 192.0.2.1");
        proxy.run("vpnallow add 192.0.2.2");
        proxy.run("vpnuser add Steve");
        contains(proxy.run("vpnlist blocked"), "Blocked IPs (1):", "- 192.0.2.1");
        contains(proxy.run("vpnlist allowed"), "Allowed IPs (1):", "- 192.0.2.2");
        contains(proxy.run("vpnlist users"), "Bypass Players (1):", "- steve");
        contains(proxy.run("vpnlist all"), "--- RenroFen List Summary ---",
                "Blocked IPs:    1", "Allowed IPs:    1", "Bypass Players: 1");
    }

    @Test
    void vpnuserNamesIgnoreCase() throws Exception {
        proxy.start();
        contains(proxy.run("vpnuser add Steve"), "Steve added to the bypass list.");
        contains(proxy.run("vpnuser add STEVE"), "STEVE is already on the bypass list.");
        contains(proxy.run("vpnuser check sTeVe"), "Bypass status for sTeVe:", "Bypass: Yes");
        contains(proxy.run("connect STEVE 203.0.113.130"), "STEVE (203.0.113.130) -> BYPASS (bypass list)");
        contains(proxy.run("vpnuser list"), "Bypass Players (1):", "- steve");
        contains(proxy.run("vpnuser remove steve"), "steve removed from the bypass list.");
        contains(proxy.run("vpnuser check Steve"), "Bypass: No");
        contains(proxy.run("vpnuser remove steve"), "steve was not found on the bypass list.");
    }

    @Test
    void vpnupdateDownloadsShowsStatusReloadsAndListsBackups() throws Exception {
        proxy.start();
        contains(proxy.run("vpnupdate"), "Downloading lists...");
        contains(proxy.await("Update complete|Download failed"), "Update complete! 8 IPv4 + 1 IPv6 CIDRs now active.");
        contains(proxy.run("vpnupdate status"), "--- RenroFen List Status ---",
                "firehol_level1.netset -> 0 KB | Updated: ", "firehol_anonymous.netset -> 0 KB",
                "x4bnet_vpn.netset -> 0 KB", "x4bnet_datacenter.netset -> 0 KB", "In memory: 8 IPv4 + 1 IPv6 CIDRs");
        String backups = proxy.run("vpnupdate backups");
        contains(backups, "Backup files (", "- firehol_level1.netset.", "- x4bnet_datacenter.netset.", ".bak (0 KB");
        Files.writeString(proxy.data("firehol/firehol_level1.netset"), "100.64.0.0/10\n");
        proxy.run("vpnupdate reload");
        contains(proxy.await("Matcher reloaded"), "Matcher reloaded: 7 IPv4 + 0 IPv6 CIDRs.");
    }

    @Test
    void tabCompletesEachCommand() throws Exception {
        proxy.start();
        proxy.run("vpnblock add 192.0.2.1");
        proxy.run("vpnallow add 192.0.2.2");
        proxy.run("vpnuser add Steve");
        assertEquals("[add, remove, list]\n", proxy.run("tab vpnallow "));
        assertEquals("[192.0.2.2]\n", proxy.run("tab vpnallow remove "));
        assertEquals("[add, remove, list, check]\n", proxy.run("tab vpnblock "));
        assertEquals("[192.0.2.1]\n", proxy.run("tab vpnblock check "));
        assertEquals("[blocked, allowed, users, all]\n", proxy.run("tab vpnlist "));
        assertEquals("[steve]\n", proxy.run("tab vpnuser remove "));
        assertEquals("[status, reload, backups]\n", proxy.run("tab vpnupdate "));
    }

    @Test
    void luckPermsAnswersForPlayersAndAdminGrantsEveryCommand() throws Exception {
        proxy.write("plugins/luckperms/permissions.properties", "erin=renrofen.list", "olga=renrofen.admin");
        contains(proxy.start(), "LuckPerms detected");
        proxy.run("connect erin 198.51.100.8");
        proxy.run("connect olga 198.51.100.8");
        contains(proxy.run("as erin vpnlist"), "[erin] [RenroFen] --- RenroFen List Summary ---");
        assertEquals("[erin] Unknown command.\n", proxy.run("as erin vpnblock list"));
        for (String command : new String[] {"vpnallow list", "vpnblock list", "vpnuser list", "vpnupdate status"})
            lacks(proxy.run("as olga " + command), "Unknown command.");
    }

    @Test
    void withoutLuckPermsPlayersHoldVelocityPermissionsOnly() throws Exception {
        contains(proxy.start(), "LuckPerms not found — using Velocity permissions.");
        proxy.run("connect erin 198.51.100.8");
        assertEquals("[erin] Unknown command.\n", proxy.run("as erin vpnlist"));
    }

    @Test
    void editedMessagesShowAfterARestart() throws Exception {
        proxy.start();
        proxy.stop();
        Path messages = proxy.data("messages.properties");
        Files.writeString(messages, Files.readString(messages)
                .replace("general.prefix=&8[&cRenroFen&8] &r", "general.prefix=&8<&bGuard&8> &r")
                .replace("kick.message=&c&lConnection Refused", "kick.message=&4Go away {prefix}"));
        proxy.start();
        contains(proxy.run("vpnallow add 192.0.2.2"), "[console] <Guard> 192.0.2.2 has been added");
        contains(proxy.run("connect bob 203.0.113.130"), "[bob] kicked: Go away <Guard> \nVPN and proxy");
    }

    @Test
    void connectionLogAndReverseDnsCheckFollowTheirSettings() throws Exception {
        proxy.write("plugins/renrofen/config.properties", "log-connections=false", "reverse-dns-check=false");
        proxy.start();
        String carol = proxy.run("connect carol 198.51.100.7");
        contains(carol, "carol connected");
        lacks(carol, "-> PASS", "rDNS");
        contains(proxy.run("connect bob 203.0.113.130"), "BLOCKED (CIDR match)");
    }

    @Test
    void entriesSurviveARestart() throws Exception {
        proxy.start();
        proxy.run("vpnblock add 192.0.2.1");
        proxy.run("vpnallow add 192.0.2.2");
        proxy.run("vpnuser add Steve");
        proxy.stop();
        contains(proxy.start(), "Loaded 1 blocked, 1 allowed, 1 bypass entries.");
        contains(proxy.run("vpnblock check 192.0.2.1"), "Manually Blocked: Yes");
        contains(proxy.run("vpnallow list"), "- 192.0.2.2");
        contains(proxy.run("vpnuser check steve"), "Bypass: Yes");
    }
}
