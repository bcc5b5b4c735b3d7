package com.renrofen.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** One test for each job of the plug-in, run as the stand-in proxy runs it. */
class JobsTest extends ProxyTest {

    /**
     * The default kick reason as printed after "kicked: ", with its formatting stripped and its
     * two lines joined by a newline.
     */
    private static final String KICK = "kicked: Connection Refused\nVPN and proxy connections are not permitted.";

    @Test
    void startWritesItsFilesConnectsTheDatabaseLoadsTheListsAndRegistersTheCommands() throws Exception {
        // The four lists hold 3 + 2 + 2 + 2 = 9 CIDRs, which the matcher reports as 8 IPv4 and 1
        // IPv6.
        contains(start(), "v1.0  by northwindworks  |  Velocity RenroFen",
                "config.properties loaded.", "messages.properties loaded.",
                "Database (SQLite) connected. Loaded 0 blocked, 0 allowed, 0 bypass entries.",
                "Saved firehol/firehol_level1.netset (3 CIDRs", "Saved firehol/firehol_anonymous.netset (2 CIDRs",
                "Saved firehol/x4bnet_vpn.netset (2 CIDRs", "Saved firehol/x4bnet_datacenter.netset (2 CIDRs",
                "Matcher ready: 8 IPv4, 1 IPv6 CIDRs from 4 list(s).");
        for (String file : new String[] {"config.properties", "messages.properties", "renrofen.db"})
            assertTrue(Files.exists(data(file)), file);
        // The console holds every permission, so "Unknown command." here could only mean an
        // unregistered alias.
        for (String command : new String[] {"vpnallow list", "vpnblock list", "vpnlist", "vpnuser list", "vpnupdate status"})
            lacks(run(command), "Unknown command.");
    }

    @Test
    void stopDisconnectsTheDatabase() throws Exception {
        start();
        // The WAL file exists while SQLite is connected, so its removal below proves the
        // disconnect.
        assertTrue(Files.exists(data("renrofen.db-wal")));
        contains(stop(), "Database disconnected. RenroFen disabled.");
        assertFalse(Files.exists(data("renrofen.db-wal")), "SQLite removes its WAL file when the last connection closes");
    }

    @Test
    void loginFromAListedAddressIsRefusedWithTheKickMessageAndOthersPass() throws Exception {
        start();
        String refused = run("connect bob 203.0.113.130");
        contains(refused, "bob (203.0.113.130) -> BLOCKED (CIDR match)", "[bob] " + KICK);
        contains(run("connect dave 198.51.100.8"), "dave (198.51.100.8) -> PASS", "dave connected");
        // Player-name suggestions list connected players, and the refused bob never joined. The
        // trailing space gives the arguments "add" and "", so the second word is completed.
        assertEquals("[dave]\n", run("tab vpnuser add "));
    }

    @Test
    void vpnallowAddsListsAndRemovesAddresses() throws Exception {
        start();
        contains(run("vpnallow add 203.0.113.5"), "[console] [RenroFen] 203.0.113.5 has been added to the IP allow-list.");
        contains(run("connect alex 203.0.113.5"), "alex (203.0.113.5) -> ALLOWED (IP allow-list)", "alex connected");
        contains(run("vpnallow add 203.0.113.5"), "203.0.113.5 is already on the allow-list.");
        contains(run("vpnallow list"), "Allowed IPs (1):", "- 203.0.113.5");
        contains(run("vpnallow add example.com"), "example.com is not a valid IP address.");
        contains(run("vpnallow remove 203.0.113.5"), "203.0.113.5 has been removed from the IP allow-list.");
        contains(run("vpnallow remove 203.0.113.5"), "203.0.113.5 was not found on the allow-list.");
        // Each case prints only the usage line.
        for (String usage : new String[] {"vpnallow", "vpnallow add", "vpnallow drop 203.0.113.5"})
            assertEquals("[console] Usage: /vpnallow <add|remove|list> [ip]\n", run(usage), usage);
    }

    @Test
    void vpnblockAddDisconnectsPlayersFromTheAddress() throws Exception {
        start();
        run("connect alex 198.51.100.8");
        // Blocking an address disconnects players already on it.
        contains(run("vpnblock add 198.51.100.8"), "[alex] disconnected: Connection Refused",
                "198.51.100.8 has been added to the IP block-list.");
        contains(run("as alex vpnlist"), "alex is not connected.");
        // dave passed from this address earlier, so the refusal comes from the manual entry alone.
        contains(run("connect alex 198.51.100.8"), "BLOCKED (manual block-list)", "[alex] " + KICK);
        contains(run("vpnblock check 198.51.100.8"), "Status for 198.51.100.8:",
                "Manually Blocked: Yes", "Manually Allowed: No");
        contains(run("vpnblock list"), "Blocked IPs (1):", "- 198.51.100.8");
        contains(run("vpnblock remove 198.51.100.8"), "198.51.100.8 has been removed from the block-list.");
        contains(run("vpnblock list"), "The IP block-list is empty.");
    }

    @Test
    void vpnlistShowsEachListAndTheSummary() throws Exception {
        start();
        addOneOfEach();
        contains(run("vpnlist blocked"), "Blocked IPs (1):", "- 192.0.2.1");
        contains(run("vpnlist allowed"), "Allowed IPs (1):", "- 192.0.2.2");
        // Added as Steve and listed as steve, so bypass names are stored in lower case.
        contains(run("vpnlist users"), "Bypass Players (1):", "- steve");
        contains(run("vpnlist all"), "--- RenroFen List Summary ---",
                "Blocked IPs:    1", "Allowed IPs:    1", "Bypass Players: 1");
    }

    @Test
    void vpnuserNamesIgnoreCase() throws Exception {
        start();
        contains(run("vpnuser add Steve"), "Steve added to the bypass list.");
        contains(run("vpnuser add STEVE"), "STEVE is already on the bypass list.");
        contains(run("vpnuser check sTeVe"), "Bypass status for sTeVe:", "Bypass: Yes");
        // The bypass list wins over the CIDR match that refuses this address for bob.
        contains(run("connect STEVE 203.0.113.130"), "STEVE (203.0.113.130) -> BYPASS (bypass list)");
        contains(run("vpnuser list"), "Bypass Players (1):", "- steve");
        contains(run("vpnuser remove steve"), "steve removed from the bypass list.");
        contains(run("vpnuser check Steve"), "Bypass: No");
        contains(run("vpnuser remove steve"), "steve was not found on the bypass list.");
    }

    @Test
    void vpnupdateDownloadsShowsStatusReloadsAndListsBackups() throws Exception {
        start();
        // The download runs after the command returns, so the result is awaited. Matching the
        // failure text too ends the wait early and lets the next check show the log.
        contains(run("vpnupdate"), "Downloading lists...");
        contains(await("Update complete|Download failed"), "Update complete! 8 IPv4 + 1 IPv6 CIDRs now active.");
        // Each served list is under a kilobyte and shows as 0 KB. The update time varies, so only
        // its label is matched.
        contains(run("vpnupdate status"), "--- RenroFen List Status ---",
                "firehol_level1.netset -> 0 KB | Updated: ", "firehol_anonymous.netset -> 0 KB",
                "x4bnet_vpn.netset -> 0 KB", "x4bnet_datacenter.netset -> 0 KB", "In memory: 8 IPv4 + 1 IPv6 CIDRs");
        String backups = run("vpnupdate backups");
        // Each backup name has a varying part between the list name and .bak.
        contains(backups, "Backup files (", "- firehol_level1.netset.", "- x4bnet_datacenter.netset.", ".bak (0 KB");
        // One IPv4 range replacing the three-entry level1 list gives 7 + 0 only if level1 held two
        // IPv4 ranges and the one IPv6 range: 8 − 2 + 1 = 7 and 1 − 1 = 0.
        Files.writeString(data("firehol/firehol_level1.netset"), "100.64.0.0/10\n");
        run("vpnupdate reload");
        contains(await("Matcher reloaded"), "Matcher reloaded: 7 IPv4 + 0 IPv6 CIDRs.");
    }

    @Test
    void tabCompletesEachCommand() throws Exception {
        start();
        addOneOfEach();
        assertEquals("[add, remove, list]\n", run("tab vpnallow "));
        // Remove offers the allow-list's entries, and check offers the block-list's.
        assertEquals("[192.0.2.2]\n", run("tab vpnallow remove "));
        assertEquals("[add, remove, list, check]\n", run("tab vpnblock "));
        assertEquals("[192.0.2.1]\n", run("tab vpnblock check "));
        assertEquals("[blocked, allowed, users, all]\n", run("tab vpnlist "));
        assertEquals("[steve]\n", run("tab vpnuser remove "));
        assertEquals("[status, reload, backups]\n", run("tab vpnupdate "));
    }

    @Test
    void luckPermsAnswersForPlayersAndAdminGrantsEveryCommand() throws Exception {
        // erin holds only renrofen.list, and olga holds only renrofen.admin.
        write("plugins/luckperms/permissions.properties", "erin=renrofen.list", "olga=renrofen.admin");
        contains(start(), "LuckPerms detected");
        run("connect erin 198.51.100.8");
        run("connect olga 198.51.100.8");
        contains(run("as erin vpnlist"), "[erin] [RenroFen] --- RenroFen List Summary ---");
        // vpnblock needs a node erin lacks, and the proxy hides it as an unknown command.
        assertEquals("[erin] Unknown command.\n", run("as erin vpnblock list"));
        for (String command : new String[] {"vpnallow list", "vpnblock list", "vpnuser list", "vpnupdate status"})
            lacks(run("as olga " + command), "Unknown command.");
    }

    @Test
    void withoutLuckPermsPlayersHoldVelocityPermissionsOnly() throws Exception {
        // With no permissions file, no LuckPerms is registered and players hold no permission.
        contains(start(), "LuckPerms not found — using Velocity permissions.");
        run("connect erin 198.51.100.8");
        assertEquals("[erin] Unknown command.\n", run("as erin vpnlist"));
    }

    @Test
    void editedMessagesShowAfterARestart() throws Exception {
        start();
        // messages.properties is read at start, so the edit shows only after a restart.
        stop();
        Path messages = data("messages.properties");
        Files.writeString(messages, Files.readString(messages)
                .replace("general.prefix=&8[&cRenroFen&8] &r", "general.prefix=&8<&bGuard&8> &r")
                .replace("kick.message=&c&lConnection Refused", "kick.message=&4Go away {prefix}"));
        start();
        contains(run("vpnallow add 192.0.2.2"), "[console] <Guard> 192.0.2.2 has been added");
        // {prefix} is expanded and colour codes are stripped. The prefix's trailing space stays
        // before the second line.
        contains(run("connect bob 203.0.113.130"), "[bob] kicked: Go away <Guard> \nVPN and proxy");
    }

    @Test
    void connectionLogAndReverseDnsCheckFollowTheirSettings() throws Exception {
        // Only two keys are set, and bob is still refused, so the lists still load when only these
        // keys are given.
        write("plugins/renrofen/config.properties", "log-connections=false", "reverse-dns-check=false");
        start();
        String carol = run("connect carol 198.51.100.7");
        contains(carol, "carol connected");
        // With the check on, this address is refused by its reverse name in RulesTest.
        lacks(carol, "-> PASS", "rDNS");
        contains(run("connect bob 203.0.113.130"), "BLOCKED (CIDR match)");
    }

    @Test
    void entriesSurviveARestart() throws Exception {
        start();
        addOneOfEach();
        stop();
        contains(start(), "Loaded 1 blocked, 1 allowed, 1 bypass entries.");
        contains(run("vpnblock check 192.0.2.1"), "Manually Blocked: Yes");
        contains(run("vpnallow list"), "- 192.0.2.2");
        contains(run("vpnuser check steve"), "Bypass: Yes");
    }

    /**
     * Adds one entry per list, which the list, tab and restart tests look for.
     */
    private void addOneOfEach() {
        run("vpnblock add 192.0.2.1");
        run("vpnallow add 192.0.2.2");
        run("vpnuser add Steve");
    }
}
