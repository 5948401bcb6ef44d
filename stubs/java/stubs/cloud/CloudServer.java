package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the cloud query server, which can't be had. It listens on 127.0.0.1 at a free port
 * and answers each POST to /CleanQuery from its own plain data file (stubs/cloud/cloud_data.dat):
 * for "packages" the records of the entries of those packages, for "paths" those of the entries
 * under those folders, for "preinstall" the preinstall lines of those packages. useAsProxy points
 * the JVM's HTTP at it, so the code's URL stays as it is.
 */
public final class CloudServer {
    private final HttpServer server;
    private final List<List<String>> entries = new ArrayList<>();
    private final List<String> preinstall = new ArrayList<>();

    public CloudServer(File data) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(data))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("E|")) {
                    entries.add(new ArrayList<>(List.of(line)));
                } else if (line.startsWith("S|") || line.startsWith("N|")) {
                    entries.get(entries.size() - 1).add(line);
                } else if (line.startsWith("P|")) {
                    preinstall.add(line);
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/CleanQuery", this::answer);
        server.start();
    }

    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String[] query;
        try (InputStream in = exchange.getRequestBody()) {
            query = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n");
        }
        List<String> asked = Arrays.asList(query).subList(1, query.length);
        StringBuilder answer = new StringBuilder();
        if (query[0].equals("preinstall")) {
            for (String line : preinstall) {
                if (asked.stream().anyMatch(name -> name.startsWith(line.split("\\|")[1] + "|"))) {
                    answer.append(line).append('\n');
                }
            }
        } else {
            for (List<String> entry : entries) {
                String[] fields = entry.get(0).split("\\|");
                boolean known = query[0].equals("packages")
                        ? Arrays.stream(fields[2].split(",")).anyMatch(asked::contains)
                        : asked.stream().anyMatch(path -> path.equalsIgnoreCase(fields[9])
                                || path.toLowerCase().startsWith(fields[9].toLowerCase() + "/"));
                if (known) {
                    answer.append(String.join("\n", entry)).append('\n');
                }
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
