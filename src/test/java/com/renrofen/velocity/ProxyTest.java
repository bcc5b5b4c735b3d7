package com.renrofen.velocity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrofen.stubs.ListServer;
import com.renrofen.stubs.StandInProxy;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plug-in in the stand-in proxy in a temporary folder, beside a list server that serves a
 * copy of stubs/lists from that folder. The proxy's messages and the plug-in's log are both caught.
 */
abstract class ProxyTest {

    private static final PrintStream STDOUT = System.out;

    @TempDir Path root;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private HttpServer lists;
    private StandInProxy proxy;
    private int mark;

    @BeforeEach
    void startListServer() throws Exception {
        Path stubLists = Path.of("stubs/lists");
        try (Stream<Path> files = Files.walk(stubLists)) {
            for (Path file : (Iterable<Path>) files::iterator)
                Files.copy(file, served(stubLists.relativize(file).toString()));
        }
        lists = ListServer.start(served(""));
        System.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    /** A file in the list server's folder, by URL path. */
    Path served(String path) {
        return root.resolve("lists").resolve(path);
    }

    /** A file in the plug-in's data directory. */
    Path data(String path) {
        return root.resolve("plugins/renrofen").resolve(path);
    }

    /** Writes a file under the proxy's folder, such as plugins/renrofen/config.properties. */
    void write(String path, String... lines) throws IOException {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, List.of(lines));
    }

    /** Starts the proxy with the plug-in and returns what it printed by the time its lists are loaded. */
    String start() throws Exception {
        mark = all().length();
        proxy = new StandInProxy(root, System.out);
        proxy.start();
        return await("Matcher ready|FATAL");
    }

    String stop() throws Exception {
        mark = all().length();
        proxy.stop();
        proxy = null;
        return all().substring(mark);
    }

    /** Runs a console line and returns what was printed meanwhile. */
    String run(String line) {
        mark = all().length();
        proxy.console(line);
        return all().substring(mark);
    }

    /** Waits until the pattern is printed since the last start, stop or console line; returns all since. */
    String await(String regex) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        for (int i = 0; i < 300; i++) {
            String printed = all().substring(mark);
            if (pattern.matcher(printed).find()) return printed;
            Thread.sleep(100);
        }
        throw new AssertionError("Not printed: " + regex + "\n" + all().substring(mark));
    }

    private String all() {
        return output.toString(StandardCharsets.UTF_8);
    }

    static void contains(String printed, String... texts) {
        for (String text : texts) assertTrue(printed.contains(text), "No \"" + text + "\" in:\n" + printed);
    }

    static void lacks(String printed, String... texts) {
        for (String text : texts) assertFalse(printed.contains(text), "\"" + text + "\" in:\n" + printed);
    }

    @AfterEach
    void stopAll() throws Exception {
        try {
            if (proxy != null) stop();
        } finally {
            lists.stop(0);
            System.setOut(STDOUT);
        }
    }
}
