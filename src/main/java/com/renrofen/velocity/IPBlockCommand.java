/*
 * Handles /vpnblock, which manages the manual block list in the database and can report both the
 * block and the allow status of an address. execute checks "renrofen.block" and dispatches on the
 * lowercased first argument. For add it also disconnects online players whose address matches the
 * argument, using the plugin's kick message. The check subcommand asks the database isBlocked and
 * isAllowedIP and shows each answer as a colored Yes or No. suggest offers the subcommands and,
 * after remove or check, the current blocked addresses.
 */
package com.renrofen.velocity;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;

/**
 * /vpnblock add <ip>    — manually block an IP (disconnects active sessions immediately)
 * /vpnblock remove <ip> — remove from manual block list
 * /vpnblock list        — show all manually blocked IPs
 * /vpnblock check <ip>  — check block and allow status of an IP
 */
public class IPBlockCommand implements SimpleCommand {

    private final RenroFenVelocity plugin;

    public IPBlockCommand(RenroFenVelocity plugin) { this.plugin = plugin; }

    @Override
    public void execute(Invocation invocation) {
        CommandSource       sender = invocation.source();
        String[]            args   = invocation.arguments();
        VelocityMessages        msg    = plugin.getMessages();
        VelocityDatabaseManager db     = plugin.getDatabaseManager();

        if (!plugin.getLuckPerms().has(sender, "renrofen.block")) {
            sender.sendMessage(msg.get("general.no-permission"));
            return;
        }
        if (args.length == 0) {
            sender.sendMessage(Component.text("§eUsage: /vpnblock <add|remove|list|check> [ip]"));
            return;
        }

        switch (args[0].toLowerCase()) {
            case "add" -> {
                // If the address is missing, the method returns without sending anything, unlike
                // the no-argument case above, which prints usage.
                if (args.length < 2) return;
                // Unlike vpnallow add, the address text is stored without a format check.
                boolean added = db.addBlockedIP(args[1]);
                // Players are kicked only when the entry is new; re-adding an existing block sends
                // already-blocked and leaves players connected. Matching compares the
                // getHostAddress() text exactly, so the argument must be written the way Java
                // formats the address, for example 203.0.113.5.
                if (added) {
                    // Disconnect any active players using that IP
                    plugin.getServer().getAllPlayers().stream()
                        .filter(p -> p.getRemoteAddress().getAddress().getHostAddress().equals(args[1]))
                        .forEach(p -> p.disconnect(msg.getKick()));
                    sender.sendMessage(msg.get("vpnblock.added", "ip", args[1]));
                } else {
                    sender.sendMessage(msg.get("vpnblock.already-blocked", "ip", args[1]));
                }
            }
            case "remove" -> {
                if (args.length < 2) return;
                boolean removed = db.removeBlockedIP(args[1]);
                sender.sendMessage(removed
                    ? msg.get("vpnblock.removed",   "ip", args[1])
                    : msg.get("vpnblock.not-found",  "ip", args[1]));
            }
            case "list" -> {
                Set<String> ips = db.getBlockedIPs();
                if (ips.isEmpty()) {
                    sender.sendMessage(msg.get("vpnblock.list-empty"));
                } else {
                    sender.sendMessage(msg.get("vpnblock.list-header", "count", String.valueOf(ips.size())));
                    ips.forEach(ip -> sender.sendMessage(msg.get("vpnblock.list-entry", "ip", ip)));
                }
            }
            case "check" -> {
                if (args.length < 2) return;
                // Section-sign codes color the value that fills the "value" placeholder: §a gives
                // green for Yes and §c gives red for No.
                String yes = "§aYes", no = "§cNo";
                sender.sendMessage(msg.get("vpnblock.check-header", "ip", args[1]));
                sender.sendMessage(msg.get("vpnblock.check-blocked", "value", db.isBlocked(args[1])    ? yes : no));
                sender.sendMessage(msg.get("vpnblock.check-allowed", "value", db.isAllowedIP(args[1]) ? yes : no));
            }
            default -> sender.sendMessage(Component.text("§eUsage: /vpnblock <add|remove|list|check> [ip]"));
        }
    }

    @Override
    public List<String> suggest(Invocation invocation) {
        String[] args = invocation.arguments();
        if (args.length <= 1) return List.of("add", "remove", "list", "check");
        // Both remove and check complete from the blocked set, so check does not suggest addresses
        // that are only on the allow list.
        if (args.length == 2 && (args[0].equalsIgnoreCase("remove") || args[0].equalsIgnoreCase("check"))) {
            return new ArrayList<>(plugin.getDatabaseManager().getBlockedIPs());
        }
        return List.of();
    }

    @Override
    public boolean hasPermission(Invocation invocation) {
        return plugin.getLuckPerms().has(invocation.source(), "renrofen.block");
    }
}
