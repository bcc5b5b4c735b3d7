// Stand-in for the host of the list downloads (raw.githubusercontent.com, which no machine here can
// reach): serves a folder's files by URL path over HTTPS on 127.0.0.1:443, 404 for a file it lacks.
// Its certificate comes from the JVM's key store (-Djavax.net.ssl.keyStore=stubs/lists.p12), and
// stubs/hosts points the name at 127.0.0.1.
package com.renrofen.stubs;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.SSLContext;

public final class ListServer {

    private ListServer() { }

    /** Serves the folder given as the first argument, stubs/lists by default. */
    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args.length > 0 ? args[0] : "stubs/lists");
        start(folder);
        System.out.println("List server on https://127.0.0.1:443/ serving " + folder.toAbsolutePath());
    }

    public static HttpServer start(Path folder) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
