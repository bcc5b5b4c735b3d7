/*
 * Answers permission questions through LuckPerms when it can be found at runtime, calling its API
 * only via reflection, and otherwise through Velocity's own check. The constructor looks up the
 * LuckPerms instance once and records in present whether that worked. has serves command sources
 * and falls back to Velocity when LuckPerms is absent, the source is not a Player, or a reflective
 * call throws. hasBypass serves pre-login checks by username and consults only LuckPerms. Both
 * private query methods walk the same chain from user to cached permission data to a Tristate.
 */
package com.renrofen.velocity;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.Player;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Reflection-based LuckPerms integration, so no LuckPerms classes are needed
 * at runtime. Falls back to Velocity permissions if LP is absent.
 */
public class VelocityLuckPermsHook {
    private final RenroFenVelocity plugin;
    /**
     * Assigned only in the constructor; it stays null when the lookup fails, and present guards
     * every use.
     */
    private Object api;          // net.luckperms.api.LuckPerms
    private final boolean present;

    public VelocityLuckPermsHook(RenroFenVelocity plugin) {
        this.plugin = plugin;
        boolean ok = false;
        try {
            Class<?> provider = Class.forName("net.luckperms.api.LuckPermsProvider");
            // The static get is invoked with a null receiver. Any failure here, whether the class
            // is missing or get throws, leaves present false, and because present is final it is
            // never rechecked.
            api = provider.getMethod("get").invoke(null);
            ok = true;
            plugin.getLogger().info("[RenroFen] LuckPerms detected — using LP permission engine.");
        } catch (Exception ignored) {
            plugin.getLogger().info("[RenroFen] LuckPerms not found — using Velocity permissions.");
        }
        this.present = ok;
    }

    /**
     * Checks if the given command source has the requested permission.
     * Admin-bypass is always granted regardless of LP/Velocity state.
     */
    public boolean has(CommandSource source, String permission) {
        // Hard bypass: "renrofen.admin" always allowed
        if (source.hasPermission("renrofen.admin")) return true;
        // Console and other non-player sources skip LuckPerms and go straight to Velocity's check.
        if (present && source instanceof Player) {
            try {
                // A reflective failure is swallowed, and the Velocity check below answers instead.
                return queryLuckPerms((Player) source, permission);
            } catch (Exception ignored) {}
        }
        return source.hasPermission(permission);
    }

    /**
     * Returns true if {@code username} has the {@code renrofen.bypass} permission
     * in LuckPerms (or is an admin).
     */
    public boolean hasBypass(String username) {
        // Only a name is available here, with no CommandSource to fall back on, so without
        // LuckPerms no one gets a bypass.
        if (!present) return false;
        try {
            // The || short-circuits, so the admin node is queried only when bypass is not granted;
            // any exception from either query yields false.
            return queryLuckPermsByName(username, "renrofen.bypass")
                    || queryLuckPermsByName(username, "renrofen.admin");
        } catch (Exception ignored) {}
        return false;
    }

    // ── Internals ──────────────────────────────────────────────

    private boolean queryLuckPerms(Player player, String perm) throws Exception {
        Class<?> lpClass = Class.forName("net.luckperms.api.LuckPerms");
        Object playerAdapter = lpClass.getMethod("getPlayerAdapter", Class.class)
                .invoke(api, Player.class);
        Object user = Class.forName("net.luckperms.api.platform.PlayerAdapter")
                .getMethod("getUser", Object.class)
                .invoke(playerAdapter, player);
        Object cachedData = Class.forName("net.luckperms.api.model.user.User")
                .getMethod("getCachedData").invoke(user);
        Object permData = Class.forName("net.luckperms.api.cacheddata.CachedDataManager")
                .getMethod("getPermissionData").invoke(cachedData);
        Object tristate = Class.forName("net.luckperms.api.cacheddata.CachedPermissionData")
                .getMethod("checkPermission", String.class).invoke(permData, perm);
        // Tristate.asBoolean maps TRUE to true and both FALSE and UNDEFINED to false, so an unset
        // node denies.
        return (boolean) Class.forName("net.luckperms.api.util.Tristate")
                .getMethod("asBoolean").invoke(tristate);
    }

    private boolean queryLuckPermsByName(String username, String perm) throws Exception {
        Object userManager = Class.forName("net.luckperms.api.LuckPerms")
                .getMethod("getUserManager").invoke(api);
        Class<?> managerClass = Class.forName("net.luckperms.api.model.user.UserManager");
        Object user = managerClass
                .getMethod("getUser", String.class)
                .invoke(userManager, username);
        // Both join calls block the calling thread until LuckPerms storage answers, which delays
        // the login decision; a future that completes exceptionally throws, and hasBypass then
        // returns false.
        if (user == null) {
            // At pre-login LuckPerms has not loaded the user yet: load it from its storage.
            Object uuid = ((CompletableFuture<?>) managerClass.getMethod("lookupUniqueId", String.class)
                    .invoke(userManager, username)).join();
            // Storage has no UUID for a name it has never seen, so such a player gets no bypass.
            if (uuid == null) return false;
            user = ((CompletableFuture<?>) managerClass.getMethod("loadUser", UUID.class)
                    .invoke(userManager, uuid)).join();
        }
        Object cachedData = Class.forName("net.luckperms.api.model.user.User")
                .getMethod("getCachedData").invoke(user);
        Object permData = Class.forName("net.luckperms.api.cacheddata.CachedDataManager")
                .getMethod("getPermissionData").invoke(cachedData);
        Object tristate = Class.forName("net.luckperms.api.cacheddata.CachedPermissionData")
                .getMethod("checkPermission", String.class).invoke(permData, perm);
        return (boolean) Class.forName("net.luckperms.api.util.Tristate")
                .getMethod("asBoolean").invoke(tristate);
    }

    /**
     * Reports the constructor's one-time detection result.
     */
    public boolean isPresent() { return present; }
}
