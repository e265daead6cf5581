/*
 * Stand-in for Artifactory and a Maven repository, which can't be had here. It serves one folder:
 * GET and HEAD of any file under it, so it is a Maven repository, and POST /api/search/aql as
 * Artifactory answers it, over the folder's files.
 */
package io.moderne.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class ArtifactRepositoryStub {
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final DateTimeFormatter MODIFIED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    private static final Pattern PAGING = Pattern.compile("\\.(offset|limit)\\((\\d+)\\)");

    /**
     * Usage: ArtifactRepositoryStub FOLDER PORT
     */
    public static void main(String[] args) throws IOException {
        start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " at http://localhost:" + args[1]);
    }

    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                if ("POST".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().endsWith("/api/search/aql")) {
                    String aql = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    send(exchange, 200, mapper.writeValueAsBytes(search(folder, aql)));
                    return;
                }
                Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                if (!file.startsWith(folder.normalize()) || !Files.exists(file)) {
                    send(exchange, 404, new byte[0]);
                } else if ("HEAD".equals(exchange.getRequestMethod())) {
                    exchange.getResponseHeaders().set("Content-Length", Long.toString(Files.isRegularFile(file) ? Files.size(file) : 0));
                    exchange.sendResponseHeaders(200, -1);
                } else if (Files.isRegularFile(file)) {
                    send(exchange, 200, Files.readAllBytes(file));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            } catch (RuntimeException e) {
                send(exchange, 400, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * Answers {@code items.find({criteria}).include(...).offset(N).limit(M)}.
     */
    static Map<String, Object> search(Path folder, String aql) throws IOException {
        int start = aql.indexOf("items.find(") + "items.find(".length();
        JsonNode criteria = mapper.readTree(aql.substring(start, closingParenthesis(aql, start)));
        int offset = 0;
        int limit = Integer.MAX_VALUE;
        Matcher paging = PAGING.matcher(aql);
        while (paging.find()) {
            if ("offset".equals(paging.group(1))) {
                offset = Integer.parseInt(paging.group(2));
            } else {
                limit = Integer.parseInt(paging.group(2));
            }
        }

        List<Map<String, Object>> items = new ArrayList<>();
        try (Stream<Path> files = Files.walk(folder)) {
            // Results are always ordered by last-modified time, oldest first, and any .sort(...)
            // clause is ignored, whereas Artifactory applies a requested sort.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)
                    .sorted(Comparator.comparing(ArtifactRepositoryStub::modified))::iterator) {
                Path relative = folder.relativize(file);
                Instant modified = modified(file);
                if (relative.getNameCount() < 2) {
                    continue;
                }
                // Every item carries exactly repo, path, name and modified, whatever .include(...)
                // lists, whereas Artifactory returns the fields the include names.
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("repo", relative.getName(0).toString());
                item.put("path", relative.getNameCount() == 2 ? "." : relative.subpath(1, relative.getNameCount() - 1).toString().replace('\\', '/'));
                item.put("name", relative.getFileName().toString());
                item.put("modified", MODIFIED.format(modified.atOffset(ZoneOffset.UTC)));
                if (matches(criteria, item, modified)) {
                    items.add(item);
                }
            }
        }

        List<Map<String, Object>> page = items.subList(Math.min(offset, items.size()), (int) Math.min((long) offset + limit, items.size()));
        Map<String, Object> range = new LinkedHashMap<>();
        range.put("start_pos", offset);
        range.put("end_pos", offset + page.size());
        range.put("total", page.size());
        range.put("limit", limit);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("results", page);
        response.put("range", range);
        return response;
    }

    private static int closingParenthesis(String aql, int start) {
        int depth = 0;
        boolean quoted = false;
        for (int i = start; i < aql.length(); i++) {
            char c = aql.charAt(i);
            if (c == '"' && aql.charAt(i - 1) != '\\') {
                quoted = !quoted;
            } else if (!quoted && (c == '{' || c == '(')) {
                depth++;
            } else if (!quoted && (c == '}' || c == ')')) {
                if (depth == 0) {
                    return i;
                }
                depth--;
            }
        }
        throw new IllegalArgumentException("Unbalanced AQL: " + aql);
    }

    /**
     * Only exact text, $match and $gt criteria are handled, and $gt always compares the file's
     * modified time, whatever field it sits on. Other AQL operators, such as $and, $or or $ne,
     * throw here and yield a 400, while Artifactory accepts them.
     */
    private static boolean matches(JsonNode criteria, Map<String, Object> item, Instant modified) {
        for (Iterator<Map.Entry<String, JsonNode>> fields = criteria.fields(); fields.hasNext(); ) {
            Map.Entry<String, JsonNode> criterion = fields.next();
            String field = criterion.getKey();
            JsonNode condition = criterion.getValue();
            if (!item.containsKey(field)) {
                throw new IllegalArgumentException("Unknown AQL field " + field);
            }
            String value = item.get(field).toString();
            if (condition.isTextual()) {
                if (!value.equals(condition.asText())) {
                    return false;
                }
            } else if (condition.has("$match")) {
                if (!glob(condition.get("$match").asText()).matcher(value).matches()) {
                    return false;
                }
            } else if (condition.has("$gt")) {
                if (!modified.isAfter(OffsetDateTime.parse(condition.get("$gt").asText()).toInstant())) {
                    return false;
                }
            } else {
                throw new IllegalArgumentException("Unsupported AQL criterion " + criterion);
            }
        }
        return true;
    }

    private static Pattern glob(String glob) {
        StringBuilder regex = new StringBuilder();
        for (char c : glob.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString());
    }

    private static Instant modified(Path file) {
        try {
            return Files.getLastModifiedTime(file).toInstant();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
