/*
 * Stand-in for an Apicurio Registry v3 server, for the tests and the example: a real registry can't run here.
 */
package com.jalverex.serdes.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An in-memory registry on 127.0.0.1 and a free port, serving only the four calls that the serdes make.
 */
public class RegistryStub implements AutoCloseable {
    private static final String API = "/apis/registry/v3/";

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    /** Global ids of the versions of each "groupId/artifactId", oldest first. */
    private final Map<String, List<Long>> artifacts = new HashMap<>();
    /** Content of each version, at its global id less one. */
    private final List<String> contents = new ArrayList<>();

    public RegistryStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(API, this::handle);
        server.start();
    }

    /** @return the registry URL for the serdes */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = Arrays.stream(exchange.getRequestURI().getRawPath().substring(API.length()).split("/"))
                .map(segment -> URLDecoder.decode(segment, StandardCharsets.UTF_8)).toArray(String[]::new);
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object response = switch (exchange.getRequestMethod() + " " + path[0] + "/" + path.length) {
            // Unlike Apicurio Registry, which fails by default when the artifact exists, this stub
            // ignores the ifExists parameter and the artifact type, and always finds an
            // equal-content version or appends one.
            case "POST groups/3" -> {
                JsonNode artifact = mapper.readTree(body);
                String key = path[1] + "/" + artifact.get("artifactId").asText();
                String content = artifact.get("firstVersion").get("content").get("content").asText();
                List<Long> versions = artifacts.computeIfAbsent(key, k -> new ArrayList<>());
                long globalId = versions.stream().filter(id -> contents.get(id.intValue() - 1).equals(content))
                        .findFirst().orElseGet(() -> {
                            contents.add(content);
                            versions.add((long) contents.size());
                            return (long) contents.size();
                        });
                yield Map.of("version", version(key, globalId));
            }
            case "POST search/2" -> {
                String key = query.get("groupId") + "/" + query.get("artifactId");
                List<Map<String, Object>> found = artifacts.getOrDefault(key, List.of()).stream()
                        .filter(id -> contents.get(id.intValue() - 1).equals(body))
                        .map(id -> version(key, id)).toList();
                yield Map.of("count", found.size(), "versions", found);
            }
            case "GET groups/6" -> {
                String key = path[1] + "/" + path[3];
                List<Long> versions = artifacts.get(key);
                // The registry also resolves a plain version number, but this stub resolves only
                // branch=latest and answers 404 for anything else.
                yield versions == null || !path[5].equals("branch=latest") ? null
                        : version(key, versions.get(versions.size() - 1));
            }
            case "GET ids/3" -> {
                int globalId = Integer.parseInt(path[2]);
                yield globalId < 1 || globalId > contents.size() ? null
                        : contents.get(globalId - 1).getBytes(StandardCharsets.UTF_8);
            }
            default -> null;
        };
        byte[] bytes = response instanceof byte[] content ? content : mapper.writeValueAsBytes(response != null
                ? response : Map.of("status", 404, "title", "Not Found", "detail", "Not found: " + exchange.getRequestURI()));
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(response == null ? 404 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Map<String, Object> version(String key, long globalId) {
        return Map.of("version", String.valueOf(artifacts.get(key).indexOf(globalId) + 1), "globalId", globalId);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
