package com.renrofen.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The rules and error paths that the jobs rest on. */
class RulesTest extends ProxyTest {

    @Test
    void cidrListsMatchTheirRangesSkipBadLinesAndUnreadableFilesAndAreReplacedOnReload() throws Exception {
        VelocityCidrMatcher matcher = new VelocityCidrMatcher(new RenroFenVelocity(null, root));
        // Comments and blanks are skipped silently, and a bare address counts as one host. Only
        // not-an-address/8 is skipped, leaving 3 IPv4 and 3 IPv6 ranges.
        File first = Files.write(root.resolve("first.netset"), List.of("# comment", "",
                "192.0.2.0/24", "198.51.100.7/32", "203.0.113.9", "not-an-address/8",
                "2001:db8:1::/48", "2001:db8:2:3::/64", "2001:db8::9/128")).toFile();
        File second = Files.write(root.resolve("second.netset"), List.of("0.0.0.0/0")).toFile();

        // A folder cannot be read as a list file, but loading still finishes with the readable
        // one.
        File unreadable = Files.createDirectory(root.resolve("unreadable.netset")).toFile();
        matcher.load(first, unreadable, new File(root.toFile(), "missing.netset"));
        contains(await("Skipped"), "Could not read unreadable.netset: ", "Skipped 1 unparseable entries.");
        assertEquals(3, matcher.getV4Count());
        assertEquals(3, matcher.getV6Count());
        // Both ends of the /24 match, as do addresses deep in the /48 and /64. The next list
        // checks one step past each edge.
        for (String ip : new String[] {"192.0.2.0", "192.0.2.255", "198.51.100.7", "203.0.113.9",
                "2001:db8:1:ffff::1", "2001:db8:2:3:ffff::1", "2001:db8::9"})
            assertTrue(matcher.matches(ip), ip);
        for (String ip : new String[] {"192.0.3.0", "198.51.100.6", "203.0.113.10",
                "2001:db8:2::1", "2001:db8:2:4::1", "2001:db8::8", "8.8.8.8"})
            assertFalse(matcher.matches(ip), ip);

        // A second load replaces the ranges instead of adding to them.
        matcher.load(second);
        assertTrue(matcher.matches("8.8.8.8"));
        assertFalse(matcher.matches("2001:db8::9"), "the reload replaced the first list");
        assertEquals(0, matcher.getV6Count());
    }

    @Test
    void loginChecksRunInOrder() throws Exception {
        // dana is also on the bypass list yet gets the LuckPerms reason, so that check comes
        // first. abe shows that renrofen.admin counts as bypass.
        write("plugins/luckperms/permissions.properties", "dana=renrofen.bypass", "abe=renrofen.admin");
        start();
        run("vpnblock add 203.0.113.130");
        run("vpnuser add dana");
        run("vpnuser add Uma");
        contains(run("connect dana 203.0.113.130"), "dana (203.0.113.130) -> BYPASS (LuckPerms renrofen.bypass)");
        contains(run("connect abe 203.0.113.130"), "abe (203.0.113.130) -> BYPASS (LuckPerms renrofen.bypass)");
        contains(run("connect uma 203.0.113.130"), "uma (203.0.113.130) -> BYPASS (bypass list)");
        contains(run("connect bob 203.0.113.130"), "bob (203.0.113.130) -> BLOCKED (manual block-list)");
        // The address is allowed while still on the block-list, so the allow-list is checked
        // first.
        run("vpnallow add 203.0.113.130");
        contains(run("connect bob 203.0.113.130"), "bob (203.0.113.130) -> ALLOWED (IP allow-list)");
        contains(run("connect carol 198.51.100.7"), "carol (198.51.100.7) -> BLOCKED (rDNS: gw7.nordvpn.com)", "[carol] kicked");
        // Compared as a set, ignoring order; only carol, who was refused, is absent.
        assertEquals(Set.of("dana", "abe", "uma", "bob"), Set.of(run("tab vpnuser add ")
                .replaceAll("[\\[\\]\n]", "").split(", ")), "the refused players are not connected");
    }

    @Test
    void listsAreDownloadedOnlyWhenStaleOrForced() throws Exception {
        start();
        stop();
        // The files from the first start are still within the update interval.
        String fresh = start();
        contains(fresh, "firehol/firehol_level1.netset up-to-date. Skipping.",
                "firehol/x4bnet_datacenter.netset up-to-date. Skipping.", "Matcher ready: 8 IPv4, 1 IPv6");
        lacks(fresh, "Downloading");
        stop();
        // An interval of zero makes every list stale.
        write("plugins/renrofen/config.properties", "firehol.update-interval-hours=0");
        contains(start(), "Saved firehol/firehol_level1.netset", "Saved firehol/x4bnet_datacenter.netset");
        stop();
        write("plugins/renrofen/config.properties", "firehol.force-update-on-start=true");
        contains(start(), "Saved firehol/firehol_level1.netset", "Saved firehol/x4bnet_datacenter.netset");
    }

    @Test
    void aDisabledListIsNeitherDownloadedNorLoaded() throws Exception {
        write("plugins/renrofen/config.properties", "lists.x4bnet-vpn=false", "lists.firehol-level1=false");
        String log = start();
        // Only the anonymous and datacenter lists remain: 2 + 2 = 4 CIDRs, none of them IPv6.
        contains(log, "Matcher ready: 4 IPv4, 0 IPv6 CIDRs from 2 list(s).");
        lacks(log, "x4bnet_vpn", "firehol_level1");
        assertFalse(Files.exists(data("firehol/x4bnet_vpn.netset")));
        contains(run("connect bob 203.0.113.130"), "-> PASS");
    }

    @Test
    void aFailedDownloadKeepsTheOldFile() throws Exception {
        start();
        // The list server now answers 404 for the vpn list.
        Files.delete(served("X4BNet/lists_vpn/main/output/vpn/ipv4.txt"));
        run("vpnupdate");
        String log = await("Update complete|Download failed");
        // The counts stay 8 + 1, so the old vpn file is still loaded.
        contains(log, "HTTP 404 for x4bnet_vpn.netset", "Saved firehol/x4bnet_datacenter.netset",
                "Matcher ready: 8 IPv4, 1 IPv6 CIDRs from 4 list(s).",
                "Download failed. Check console. Existing local files will be used.");
        contains(run("connect bob 203.0.113.130"), "BLOCKED (CIDR match)");
    }

    @Test
    void aDatabaseThatCannotBeReachedRegistersNothing() throws Exception {
        // The test expects the MySQL connection to fail on port 1, so start returns at FATAL and
        // no command is registered.
        write("plugins/renrofen/config.properties", "database.type=mysql",
                "database.mysql.host=127.0.0.1", "database.mysql.port=1");
        contains(start(), "FATAL: Could not connect to database");
        assertEquals("[console] Unknown command.\n", run("vpnlist"));
        // No login check runs either, so an address from the lists connects.
        contains(run("connect bob 203.0.113.130"), "bob connected");
    }
}
