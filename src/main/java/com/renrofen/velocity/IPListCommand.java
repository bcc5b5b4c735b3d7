/*
 * Handles /vpnlist, a read-only view of the database's three lists: manually blocked IPs, allowed
 * IPs and bypass players. execute checks "renrofen.list" and then prints either one full list with
 * a count header or, by default, a summary of all three sizes followed by a hint line. It reuses
 * the vpnblock, vpnallow and vpnuser message keys, so its list output reads the same as those
 * commands'. Each list is fetched from the database separately for the emptiness test, the count
 * and the entries.
 */
package com.renrofen.velocity;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;

import java.util.List;

/**
 * /vpnlist blocked  — list all manually blocked IPs
 * /vpnlist allowed  — list all allowed IPs
 * /vpnlist users    — list bypass players
 * /vpnlist all      — show summary of all three
 */
public class IPListCommand implements SimpleCommand {

    private final RenroFenVelocity plugin;

    public IPListCommand(RenroFenVelocity plugin) { this.plugin = plugin; }

    @Override
    public void execute(Invocation invocation) {
        CommandSource       sender = invocation.source();
        // Permission is checked before the messages and database are fetched, so a refused sender
        // causes no database reads.
        if (!plugin.getLuckPerms().has(sender, "renrofen.list")) { plugin.getMessages().send(sender, "general.no-permission"); return; }
        VelocityMessages        msg    = plugin.getMessages();
        VelocityDatabaseManager db     = plugin.getDatabaseManager();
        String[]            args   = invocation.arguments();
        // With no argument the subcommand is "all"; lowercasing makes "Blocked" and "BLOCKED" pick
        // the same case.
        String              sub    = args.length > 0 ? args[0].toLowerCase() : "all";

        switch (sub) {
            case "blocked" -> {
                // An empty list gives a single list-empty line instead of a header reading a count
                // of 0.
                if (db.getBlockedIPs().isEmpty()) sender.sendMessage(msg.get("vpnblock.list-empty"));
                else {
                    sender.sendMessage(msg.get("vpnblock.list-header", "count", String.valueOf(db.getBlockedIPs().size())));
                    db.getBlockedIPs().forEach(ip -> sender.sendMessage(msg.get("vpnblock.list-entry", "ip", ip)));
                }
            }
            case "allowed" -> {
                if (db.getAllowedIPs().isEmpty()) sender.sendMessage(msg.get("vpnallow.list-empty"));
                else {
                    sender.sendMessage(msg.get("vpnallow.list-header", "count", String.valueOf(db.getAllowedIPs().size())));
                    db.getAllowedIPs().forEach(ip -> sender.sendMessage(msg.get("vpnallow.list-entry", "ip", ip)));
                }
            }
            case "users" -> {
                if (db.getBypassPlayers().isEmpty()) sender.sendMessage(msg.get("vpnuser.list-empty"));
                else {
                    sender.sendMessage(msg.get("vpnuser.list-header", "count", String.valueOf(db.getBypassPlayers().size())));
                    db.getBypassPlayers().forEach(p -> sender.sendMessage(msg.get("vpnuser.list-entry", "player", p)));
                }
            }
            // Reached by "all", by no argument, and by any unrecognised word such as "foo", so a
            // typo shows the summary rather than a usage line.
            default -> {
                sender.sendMessage(msg.get("vpnlist.summary-header"));
                sender.sendMessage(msg.get("vpnlist.summary-blocked", "count", String.valueOf(db.getBlockedIPs().size())));
                sender.sendMessage(msg.get("vpnlist.summary-allowed", "count", String.valueOf(db.getAllowedIPs().size())));
                sender.sendMessage(msg.get("vpnlist.summary-users",   "count", String.valueOf(db.getBypassPlayers().size())));
                sender.sendMessage(msg.get("vpnlist.hint"));
            }
        }
    }

    @Override
    public List<String> suggest(Invocation invocation) {
        // Completion covers only the first argument; "all" is offered even though it is handled by
        // the default branch rather than a named case.
        return invocation.arguments().length <= 1 ? List.of("blocked", "allowed", "users", "all") : List.of();
    }

    @Override
    public boolean hasPermission(Invocation invocation) {
        return plugin.getLuckPerms().has(invocation.source(), "renrofen.list");
    }
}
