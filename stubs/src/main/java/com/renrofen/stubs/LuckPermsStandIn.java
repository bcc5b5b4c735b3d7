// Stand-in for the LuckPerms plug-in, which no registry serves: of its API (net.luckperms:api), only
// what RenroFen's hook calls, answered from plugins/luckperms/permissions.properties (name=node,node).
package com.renrofen.stubs;

import com.velocitypowered.api.proxy.Player;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.platform.PlayerAdapter;
import net.luckperms.api.util.Tristate;

final class LuckPermsStandIn {

    private final Map<String, List<String>> nodes = new HashMap<>();
    /** Names that loadUser has loaded: as in LuckPerms, getUser(name) finds no other user. */
    private final Set<String> loaded = new HashSet<>();

    LuckPermsStandIn(Path file) throws IOException {
        Properties lines = new Properties();
        try (Reader in = Files.newBufferedReader(file)) { lines.load(in); }
        lines.forEach((name, list) -> nodes.put(name.toString().toLowerCase(), List.of(list.toString().split("\\s*,\\s*"))));
    }

    /** Names ignore case, as LuckPerms's usernames do. */
    boolean has(String name, String node) {
        return nodes.getOrDefault(name.toLowerCase(), List.of()).contains(node);
    }

    /** Registers the API in LuckPermsProvider, as LuckPerms does when it loads. */
    void register() throws ReflectiveOperationException {
        provider("register", LuckPerms.class).invoke(null, stub(LuckPerms.class, Map.of(
                "getPlayerAdapter", a -> stub(PlayerAdapter.class, Map.of(
                        "getUser", b -> user(((Player) b[0]).getUsername()))),
                "getUserManager", a -> stub(UserManager.class, Map.of(
                        "getUser", b -> loaded.contains(b[0].toString().toLowerCase()) ? user(b[0].toString()) : null,
                        "lookupUniqueId", b -> CompletableFuture.completedFuture(
                                nodes.containsKey(b[0].toString().toLowerCase()) ? id(b[0].toString()) : null),
                        "loadUser", b -> CompletableFuture.completedFuture(user(load((UUID) b[0]))))))));
    }

    static void unregister() throws ReflectiveOperationException {
        provider("unregister").invoke(null);
    }

    private static Method provider(String name, Class<?>... parameters) throws NoSuchMethodException {
        Method method = LuckPermsProvider.class.getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        return method;
    }

    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(name.toLowerCase().getBytes());
    }

    /** Marks the stored user with this id loaded and returns its name, or "" for one not stored. */
    private String load(UUID id) {
        String name = nodes.keySet().stream().filter(n -> id(n).equals(id)).findFirst().orElse("");
        loaded.add(name);
        return name;
    }

    private User user(String name) {
        CachedPermissionData permissions = stub(CachedPermissionData.class, Map.of(
                "checkPermission", a -> has(name, (String) a[0]) ? Tristate.TRUE : Tristate.UNDEFINED));
        CachedDataManager cachedData = stub(CachedDataManager.class, Map.of("getPermissionData", a -> permissions));
        return stub(User.class, Map.of("getCachedData", a -> cachedData));
    }

    /** An object of the given API type that answers the named methods and refuses all others. */
    private static <T> T stub(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            Function<Object[], Object> answer = answers.get(method.getName());
            if (answer == null) throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
            return answer.apply(args);
        }));
    }
}
