/*
 * Handles /vpnupdate, which drives the plugin's list updater and CIDR matcher. With no argument or
 * an unknown one, it forces a download on a background task and then reloads the matcher. The
 * reload subcommand only re-reads the existing files. The status subcommand reports each list
 * file's size and modification time, plus the matcher's IPv4 and IPv6 counts. The backups
 * subcommand lists .bak files from the updater's folder. Download and reload run through
 * CompletableFuture.runAsync, so the command returns at once and the result message reaches the
 * sender later from another thread.
 */
package com.renrofen.velocity;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * /vpnupdate           — download fresh lists and reload matcher
 * /vpnupdate status    — show when each list was last updated
 * /vpnupdate reload    — reload matcher from existing files (no download)
 * /vpnupdate backups   — list available backup files
 */
public class IPUpdateCommand implements SimpleCommand {

    private final RenroFenVelocity plugin;

    public IPUpdateCommand(RenroFenVelocity plugin) { this.plugin = plugin; }

    @Override
    public void execute(Invocation invocation) {
        CommandSource sender = invocation.source();
        VelocityMessages  msg    = plugin.getMessages();
        if (!plugin.getLuckPerms().has(sender, "renrofen.update")) { sender.sendMessage(msg.get("general.no-permission")); return; }
        String[] args = invocation.arguments();
        // No argument becomes "download", which matches no case and falls into the default
        // download branch, as any unknown word does.
        String   sub  = args.length > 0 ? args[0].toLowerCase() : "download";

        switch (sub) {
            case "status" -> showStatus(sender);
            case "reload" -> {
                // The start message is sent synchronously, so the sender gets a reply before the
                // slower reload finishes.
                sender.sendMessage(msg.get("vpnupdate.reload-start"));
                CompletableFuture.runAsync(() -> {
                    plugin.reloadMatcher();
                    sender.sendMessage(msg.get("vpnupdate.reload-done",
                        "v4", String.valueOf(plugin.getCidrMatcher().getV4Count()),
                        "v6", String.valueOf(plugin.getCidrMatcher().getV6Count())));
                });
            }
            case "backups" -> showBackups(sender);
            default -> {
                sender.sendMessage(msg.get("vpnupdate.starting"));
                // CompletableFuture.runAsync without an executor runs on the common ForkJoinPool,
                // so the command thread is not held during the download.
                CompletableFuture.runAsync(() -> {
                    boolean ok = plugin.getFireholUpdater().forceUpdate();
                    // The matcher is reloaded even when the update failed, rebuilding it from
                    // whatever files are on disk. Only the reply differs: success with the new
                    // counts, or failed.
                    plugin.reloadMatcher();
                    if (ok) sender.sendMessage(msg.get("vpnupdate.success",
                            "v4", String.valueOf(plugin.getCidrMatcher().getV4Count()),
                            "v6", String.valueOf(plugin.getCidrMatcher().getV6Count())));
                    else sender.sendMessage(msg.get("vpnupdate.failed"));
                });
            }
        }
    }

    private void showStatus(CommandSource sender) {
        VelocityMessages msg = plugin.getMessages();
        sender.sendMessage(msg.get("vpnupdate.status-header"));
        // The four files are reported in a fixed order whether or not each list is enabled in
        // config, unlike reloadMatcher, which loads only the enabled ones.
        printFile(sender, msg, plugin.getFireholUpdater().getLevel1File());
        printFile(sender, msg, plugin.getFireholUpdater().getAnonFile());
        printFile(sender, msg, plugin.getFireholUpdater().getX4BNetVpnFile());
        printFile(sender, msg, plugin.getFireholUpdater().getX4BNetDcFile());
        sender.sendMessage(msg.get("vpnupdate.status-memory",
            "v4", String.valueOf(plugin.getCidrMatcher().getV4Count()),
            "v6", String.valueOf(plugin.getCidrMatcher().getV6Count())));
    }

    private void printFile(CommandSource sender, VelocityMessages msg, File f) {
        if (!f.exists()) { sender.sendMessage(msg.get("vpnupdate.status-missing", "file", f.getName())); return; }
        // A new SimpleDateFormat is created on each call and formats the time in the JVM's default
        // time zone.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(f.lastModified()));
        // Size is given in whole KiB by integer division, so a 1536-byte file shows 1 and a file
        // under 1024 bytes shows 0.
        sender.sendMessage(msg.get("vpnupdate.status-file",
            "file", f.getName(),
            "size", String.valueOf(f.length() / 1024),
            "date", date));
    }

    private void showBackups(CommandSource sender) {
        VelocityMessages msg = plugin.getMessages();
        var folder = plugin.getFireholUpdater().getFireholFolder();
        // The filter keeps only files that end in .bak and start with firehol_ or x4bnet_; every
        // other file in the folder is ignored.
        var files   = folder.listFiles((d, name) -> name.endsWith(".bak") && (name.startsWith("firehol_") || name.startsWith("x4bnet_")));
        // listFiles returns null when the folder does not exist or cannot be read, and that case
        // is treated the same as an empty folder.
        if (files == null || files.length == 0) {
            sender.sendMessage(msg.get("vpnupdate.backups-empty"));
            return;
        }
        // Comparing b's timestamp before a's sorts the newest backups first.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        sender.sendMessage(msg.get("vpnupdate.backups-header", "count", String.valueOf(files.length)));
        for (var f : files) {
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(f.lastModified()));
            sender.sendMessage(msg.get("vpnupdate.backups-entry",
                "file", f.getName(), "size", String.valueOf(f.length() / 1024), "date", date));
        }
    }

    @Override
    public List<String> suggest(Invocation invocation) {
        // Only the first argument is completed; "download" is not offered because sending no
        // argument already triggers it.
        return invocation.arguments().length <= 1 ? List.of("status", "reload", "backups") : List.of();
    }

    @Override
    public boolean hasPermission(Invocation invocation) {
        return plugin.getLuckPerms().has(invocation.source(), "renrofen.update");
    }
}
