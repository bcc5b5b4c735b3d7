/*
 * Handles the /vpnallow command, which edits and shows the IP allow list kept by the plugin's
 * database manager. execute checks the "renrofen.allow" permission and picks the subcommand from
 * the first argument, case-insensitively. For add and remove it sends one message, chosen by the
 * boolean the database returns. For list it prints a header with the count and then one line per
 * address. suggest offers the subcommands and, after remove, the current allowed addresses;
 * hasPermission applies the same permission node as execute.
 */
package com.renrofen.velocity;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;

/**
 * /vpnallow add <ip>    — add an IP to the allowed list
 * /vpnallow remove <ip> — remove from allowed list
 * /vpnallow list        — show all allowed IPs
 */
public class IPAllowCommand implements SimpleCommand {

    private final RenroFenVelocity      plugin;

    public IPAllowCommand(RenroFenVelocity plugin) { this.plugin = plugin; }

    @Override
    public void execute(Invocation invocation) {
        CommandSource          sender = invocation.source();
        String[]               args   = invocation.arguments();
        VelocityMessages           msg    = plugin.getMessages();
        VelocityDatabaseManager     db    = plugin.getDatabaseManager();

        // execute checks the permission again even though hasPermission gates the command, so it
        // refuses on its own when called directly.
        if (!plugin.getLuckPerms().has(sender, "renrofen.allow")) {
            sender.sendMessage(msg.get("general.no-permission"));
            return;
        }
        if (args.length == 0) { usage(sender); return; }

        switch (args[0].toLowerCase()) {
            case "add" -> {
                if (args.length < 2) { usage(sender); return; }
                // Only add validates the address; remove passes any text to the database, and a
                // value that matches nothing is reported as not-found.
                if (!isValidIP(args[1])) {
                    sender.sendMessage(msg.get("general.invalid-ip", "ip", args[1]));
                    return;
                }
                // A true result means a new entry was stored, and the sender gets the added
                // message; false means the address was already present, and the sender gets
                // already-allowed.
                boolean added = db.addAllowedIP(args[1]);
                sender.sendMessage(added
                        ? msg.get("vpnallow.added",       "ip", args[1])
                        : msg.get("vpnallow.already-allowed", "ip", args[1]));
            }
            case "remove" -> {
                if (args.length < 2) { usage(sender); return; }
                boolean removed = db.removeAllowedIP(args[1]);
                sender.sendMessage(removed
                        ? msg.get("vpnallow.removed",   "ip", args[1])
                        : msg.get("vpnallow.not-found", "ip", args[1]));
            }
            case "list" -> {
                Set<String> ips = db.getAllowedIPs();
                if (ips.isEmpty()) {
                    sender.sendMessage(msg.get("vpnallow.list-empty"));
                } else {
                    sender.sendMessage(msg.get("vpnallow.list-header", "count", String.valueOf(ips.size())));
                    ips.forEach(ip -> sender.sendMessage(msg.get("vpnallow.list-entry", "ip", ip)));
                }
            }
            default -> usage(sender);
        }
    }

    private void usage(CommandSource s) {
        s.sendMessage(Component.text("§eUsage: /vpnallow <add|remove|list> [ip]"));
    }

    @Override
    public List<String> suggest(Invocation invocation) {
        String[] args = invocation.arguments();
        // Zero or one argument means the subcommand is still being typed, so the three subcommand
        // names are offered.
        if (args.length <= 1) return List.of("add", "remove", "list");
        if (args.length == 2 && args[0].equalsIgnoreCase("remove")) {
            // The database's Set is copied into a new ArrayList to satisfy the List return type.
            return new ArrayList<>(plugin.getDatabaseManager().getAllowedIPs());
        }
        return List.of();
    }

    @Override
    public boolean hasPermission(Invocation invocation) {
        return plugin.getLuckPerms().has(invocation.source(), "renrofen.allow");
    }


    private boolean isValidIP(String s) {
        return s.matches("^(\\d{1,3}\\.){3}\\d{1,3}$") || s.contains(":");
    }
}
