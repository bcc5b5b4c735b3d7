/*
 * Decides at pre-login whether each incoming player may continue, running checks in a fixed order
 * where the first match ends the decision: LuckPerms bypass, name bypass list, IP allow-list, IP
 * block-list, CIDR matcher, then an optional reverse-DNS keyword test. Allow outcomes simply
 * return and leave the event's result untouched, while block outcomes set a denied result carrying
 * the configured kick message. Allow outcomes are logged only when connection logging is enabled,
 * but blocks are always logged as warnings.
 */
package com.renrofen.velocity;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PreLoginEvent;

import java.net.InetAddress;

public class VelocityLoginListener {

    private final RenroFenVelocity plugin;

    public VelocityLoginListener(RenroFenVelocity plugin) {
        this.plugin = plugin;
    }

    @Subscribe
    public void onPreLogin(PreLoginEvent event) {
        // The textual address from getHostAddress is the single key used for the allow-list,
        // block-list, CIDR and rDNS checks.
        String ip       = event.getConnection().getRemoteAddress().getAddress().getHostAddress();
        String username = event.getUsername();

        VelocityConfigManager    cfg   = plugin.getConfigManager();
        // The order matters: both bypass steps and the allow-list come before any block check, so
        // an allow-listed IP passes even if it also sits on the block-list or inside a listed CIDR
        // range.
        VelocityDatabaseManager  db    = plugin.getDatabaseManager();

        // ── 1. LuckPerms bypass (renrofen.bypass permission) ──
        if (plugin.getLuckPerms().hasBypass(username)) {
            // hasBypass returns false when LuckPerms is absent, so a missing LuckPerms falls
            // through to the database checks instead of denying.
            log(cfg, username, ip, "BYPASS (LuckPerms renrofen.bypass)");
            return;
        }

        // ── 2. Manual bypass list ─────────────────────────────
        if (db.isBypassPlayer(username)) {
            log(cfg, username, ip, "BYPASS (bypass list)");
            return;
        }

        // ── 3. IP allow-list ──────────────────────────────────
        if (db.isAllowedIP(ip)) {
            log(cfg, username, ip, "ALLOWED (IP allow-list)");
            return;
        }

        // ── 4. IP block-list ──────────────────────────────────
        if (db.isBlocked(ip)) {
            // Block messages use warn directly, so they appear even when isLogConnections is off,
            // unlike the log helper.
            plugin.getLogger().warn("[RenroFen] " + username + " (" + ip + ") -> BLOCKED (manual block-list)");
            deny(event);
            return;
        }

        // ── 5. CIDR match ─────────────────────────────────────
        if (plugin.getCidrMatcher().matches(ip)) {
            plugin.getLogger().warn("[RenroFen] " + username + " (" + ip + ") -> BLOCKED (CIDR match)");
            deny(event);
            return;
        }

        // ── 6. Reverse-DNS heuristic ──────────────────────────
        if (cfg.isReverseDnsCheck()) {
            // checkReverseDns writes its own warning with the matched hostname, so this branch
            // only denies.
            if (checkReverseDns(ip, username)) {
                deny(event);
                return;
            }
        }

        // Reached only when no check matched; the event's result is left at whatever it held
        // before.
        log(cfg, username, ip, "PASS");
    }

    private void deny(PreLoginEvent event) {
        // Replaces the event result with a denial whose kick text comes from the messages holder.
        event.setResult(PreLoginEvent.PreLoginComponentResult.denied(plugin.getMessages().getKick()));
    }

    private void log(VelocityConfigManager cfg, String player, String ip, String result) {
        // Used only for the allow and pass outcomes; nothing is printed when connection logging is
        // disabled.
        if (cfg.isLogConnections())
            plugin.getLogger().info("[RenroFen] " + player + " (" + ip + ") -> " + result);
    }

    /**
     * Resolves the IP to a hostname and checks against known cloud/VPN domains.
     * Returns true if the IP should be blocked based on its reverse-DNS hostname.
     */
    private boolean checkReverseDns(String ip, String username) {
        try {
            // getCanonicalHostName performs a blocking reverse lookup on the event thread and
            // returns the IP text itself when no name is found, which is what the equality check
            // below detects.
            String hostname = InetAddress.getByName(ip).getCanonicalHostName().toLowerCase();
            // If hostname == IP, no PTR record — skip check
            if (hostname.equals(ip)) return false;
            // Matching uses contains, not a suffix test, so any keyword anywhere in the name
            // blocks: "vpn" matches "myvpn.isp.example". The first hit returns, and the log shows
            // the hostname, not the keyword.
            String[] blocked = {
                // ── Cloud / hosting providers ──
                "amazonaws.com", "googleusercontent.com", "azure.com",
                "azurewebsites.net", "digitalocean.com", "linode.com",
                "linodeusercontent.com", "vultr.com", "hetzner.com",
                "hetzner.de", "ovh.com", "ovh.net", "ovhcloud.com",
                "choopa.com", "choopa.net", "psychz.net", "nocix.net",
                "serverius.net", "leaseweb.com", "leaseweb.net",
                "quadranet.com",
                // ── Tor ──
                "tor-exit", "torproject.org",
                // ── Known VPN provider domains ──
                "mullvad.net", "nordvpn.com", "expressvpn.com",
                "protonvpn.com", "privateinternetaccess.com",
                "surfshark.com", "cyberghost", "ipvanish.com",
                "purevpn.com", "perfect-privacy.com", "hidemyass.com",
                "vpnunlimited.com",
                // ── Generic keywords ──
                "proxy", "vpn", "socks", "anonymize"
            };
            for (String kw : blocked) {
                if (hostname.contains(kw)) {
                    plugin.getLogger().warn("[RenroFen] " + username + " (" + ip
                            + ") -> BLOCKED (rDNS: " + hostname + ")");
                    return true;
                }
            }
        } catch (Exception e) {
            // A lookup error is logged at info and the method returns false, so the player is not
            // denied on this check.
            plugin.getLogger().info("[RenroFen] rDNS failed for " + ip + ": " + e.getMessage());
        }
        return false;
    }
}
