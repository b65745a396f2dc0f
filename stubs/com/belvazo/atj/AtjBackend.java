package com.belvazo.atj;

import com.belvazo.msdk.DecodeUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the game's attribution backend atj-api.<host>, on 127.0.0.1: it checks each
 * report's sign and answers whether the plug-in passes the event on to Kuaishou, which it does
 * for a device that came through a campaign (cid not "0") and, for a payment, a paid one.
 */
public class AtjBackend {

    private static final String KEY = "YOUR_SIGN_KEY";
    private static final Set<String> PATHS = Set.of("/kuaishou/activeCallback", "/kuaishou/rlogsCallbackCheck",
            "/kuaishou/nextStayCallbackCheck", "/kuaishou/payCallbackCheck");

    private final HttpServer server;
    private final List<String> answered = Collections.synchronizedList(new ArrayList<>());

    public AtjBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Each request it answered, as it printed it: path, params, then its answer. */
    public List<String> answered() {
        return answered;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new TreeMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String answer = answer(path, new TreeMap<>(params));
        String line = path + " " + params + " -> " + answer;
        System.out.println("atj-api: " + line);
        answered.add(line);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String answer(String path, TreeMap<String, String> params) {
        if (!PATHS.contains(path)) {
            return refuse("接口不存在");
        }
        String sign = params.remove("sign");
        StringBuilder signed = new StringBuilder();
        params.forEach((name, value) -> signed.append(name).append('=').append(value));
        if (!DecodeUtils.Md5(signed + KEY).equals(sign)) {
            return refuse("签名错误");
        }
        boolean paid = !path.equals("/kuaishou/payCallbackCheck") || "1".equals(params.get("is_success"));
        int isCallback = paid && !"0".equals(params.get("cid")) ? 1 : 0;
        double amount = Double.parseDouble(params.getOrDefault("amount", "0"));
        return "{\"state\":1,\"data\":{\"is_callback\":" + isCallback + ",\"amount\":" + amount + "}}";
    }

    /** A refusal, its message written with \\u escapes as such backends write it. */
    private static String refuse(String msg) {
        StringBuilder escaped = new StringBuilder();
        for (char c : msg.toCharArray()) {
            escaped.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return "{\"state\":0,\"msg\":\"" + escaped + "\"}";
    }
}
