/*
 * Stand-in for the sign-in service, which can't be had: a small HTTP server on 127.0.0.1 for runs
 * and tests. It serves a region's login page (GET .../flow/<app>.app) whose form takes an account
 * name; the submit redirects to http://localhost/, the address the SDK's web view client completes
 * on, with a token it minted (encrypted with the page's code_verifier when one was given) and the
 * account's id. It also answers GeoIP (GET /geoip) with the region it was started with, the account
 * info of a token it issued (GET .../account-info) and accepts telemetry (POST .../telemetry).
 * Nothing is canned: account ids and names come from the names submitted.
 *
 *     java -cp target/classes signin.SignInServer <port> <regionCode> <tassadarEnvironment>
 */
package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SignInServer {
    private final HttpServer server;
    private final String regionCode;
    private final String tassadarEnvironment;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> accountIdsByName = new ConcurrentHashMap<>();
    private final Map<String, String> accountNamesByToken = new ConcurrentHashMap<>();
    private final AtomicInteger lastAccountId = new AtomicInteger();

    public SignInServer(int port, String regionCode, String tassadarEnvironment) throws IOException {
        this.regionCode = regionCode;
        this.tassadarEnvironment = tassadarEnvironment;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (GeneralSecurityException e) {
                send(exchange, 500, "text/plain", e.toString());
            } finally {
                exchange.close();
            }
        });
    }

    public static void main(String[] args) throws IOException {
        SignInServer server = new SignInServer(Integer.parseInt(args[0]), args[1], args[2]);
        server.start();
        System.out.println("Sign-in stand-in on http://127.0.0.1:" + args[0] + "/ for region " + args[1] + " at " + args[2]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException, GeneralSecurityException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        if (path.equals("/geoip")) {
            send(exchange, 200, "application/json", "{\"regionCode\":\"" + regionCode
                    + "\",\"tassadarEnvironment\":\"" + tassadarEnvironment + "\"}");
        } else if (path.endsWith("/telemetry")) {
            System.out.println("[sign-in stand-in] telemetry " + params);
            send(exchange, 204, "text/plain", null);
        } else if (path.endsWith("/account-info")) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String accountName = authorization == null ? null : accountNamesByToken.get(authorization.replaceFirst("^Bearer ", ""));
            if (accountName == null) {
                send(exchange, 401, "application/json", "{\"error\":\"unknown token\"}");
            } else {
                send(exchange, 200, "application/json", "{\"accountId\":\"" + accountIdsByName.get(accountName)
                        + "\",\"accountName\":\"" + accountName + "\",\"displayName\":\"" + accountName
                        + "\",\"battleTag\":\"" + accountName + "#" + accountIdsByName.get(accountName) + "\"}");
            }
        } else if (path.endsWith(".app") && "GET".equals(exchange.getRequestMethod())) {
            StringBuilder page = new StringBuilder("<html><body><form method=\"post\" action=\"" + path + "\">")
                    .append("<input name=\"accountName\">");
            for (Map.Entry<String, String> param : params.entrySet()) {
                page.append("<input type=\"hidden\" name=\"").append(param.getKey())
                        .append("\" value=\"").append(param.getValue()).append("\">");
            }
            send(exchange, 200, "text/html", page.append("<button>Sign in</button>")
                    .append("<button name=\"action\" value=\"cancel\">Cancel</button></form></body></html>").toString());
        } else if (path.endsWith(".app")) {
            exchange.getResponseHeaders().set("Location", "http://localhost/?" + complete(params));
            send(exchange, 302, "text/plain", null);
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    /**
     * The query of the completion address for a submitted login form.
     */
    private String complete(Map<String, String> params) throws GeneralSecurityException {
        Map<String, String> result = new LinkedHashMap<>();
        result.put("flowTrackingId", params.get("flowTrackingId"));
        if ("cancel".equals(params.get("action"))) {
            result.put("mergeStatus", "CANCEL");
        } else if (params.get("accountName") != null && !params.get("accountName").isEmpty()) {
            String accountName = params.get("accountName");
            String token = mint();
            accountNamesByToken.put(token, accountName);
            if ("ACCOUNT_HEALUP".equals(params.get("flowType"))) {
                // the guest account becomes the named one
                accountIdsByName.put(accountName, params.get("accountId"));
            }
            result.put("accountId", accountIdsByName.computeIfAbsent(accountName, name -> String.valueOf(lastAccountId.incrementAndGet())));
            String nonce = params.get("code_verifier");
            result.put("token", nonce == null ? token : encrypt(token, nonce));
            result.put("encrypted", String.valueOf(nonce != null));
            if ("ACCOUNT_MERGE".equals(params.get("flowType"))) {
                result.put("mergeStatus", "SUCCESS");
                result.put("oldAccountId", params.get("accountId"));
            }
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : result.entrySet()) {
            if (entry.getValue() != null) {
                query.append(query.length() == 0 ? "" : "&").append(entry.getKey()).append('=')
                        .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
            }
        }
        return query.toString();
    }

    private String mint() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * AES-GCM under the SHA-256 of the nonce; base64url of the 12-byte IV followed by the cipher text.
     */
    private String encrypt(String token, String nonce) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        byte[] key = MessageDigest.getInstance("SHA-256").digest(nonce.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        byte[] data = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, data, 0, iv.length);
        System.arraycopy(sealed, 0, data, iv.length, sealed.length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                params.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
