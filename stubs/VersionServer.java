/*
 * Stand-in for the vendor's version and download server, for runs on this machine only.
 * Start it from the project folder with `java stubs/VersionServer.java <plugin folder>`: it listens
 * on 127.0.0.1:443 until stopped, with the key in stubs/server.jks for
 * game-service.sdkvendor.example, a name that stubs/hosts sends to 127.0.0.1.
 * It offers the newest ldsdk_plug.zip<N> found in the folder at the time of each request.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VersionServer {

    private static final String BASE_URL = "https://game-service.sdkvendor.example";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern PLUGIN_ZIP = Pattern.compile("ldsdk_plug\\.zip(\\d+)");

    private final File folder;
    private final HttpsServer server;

    public VersionServer(File folder) throws Exception {
        this.folder = folder;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server.jks")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/common/app-version-update", this::version);
        server.createContext("/download/", this::download);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Answers the newest version in the folder and where to download it, or code 404 when there is none.
     */
    protected void version(HttpExchange exchange) throws IOException {
        int newest = 0;
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            Matcher matcher = PLUGIN_ZIP.matcher(file.getName());
            if (matcher.matches()) {
                newest = Math.max(newest, Integer.parseInt(matcher.group(1)));
            }
        }
        String body = newest == 0 ? "{\"code\":404}" : "{\"code\":200,\"data\":{\"versionCode\":" + newest
                + ",\"downloadUrl\":\"" + BASE_URL + "/download/ldsdk_plug.zip" + newest + "\"}}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(newest == 0 ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Serves a plugin zip of the folder, its length to HEAD and the file to GET.
     */
    private void download(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/download/".length());
        File file = new File(folder, name);
        if (!PLUGIN_ZIP.matcher(name).matches() || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    public static void main(String[] args) throws Exception {
        new VersionServer(new File(args[0]));
        System.out.println("Version server on https://127.0.0.1:443 for " + new File(args[0]).getAbsolutePath());
    }
}
