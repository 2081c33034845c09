// Stand-in for the owner-voice server (https://owner-voice.example/api/voice/personal-speak),
// which is not to be had here. Written from ChielPersonalWavPlayer's request only: it answers
// that one route over HTTPS, speaks the text with Debian's espeak-ng (Dutch voice) instead of the
// owner's voice, and answers an error status to anything the app would not send.
// Run: java stubs/ownervoice/OwnerVoiceServer.java PORT KEYSTORE.p12 PASSWORD
package ownervoice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves one HTTPS route using a PKCS12 keystore named on the command line, and binds to the
 * loopback address only, so unlike a public server it answers only clients on the same machine.
 * Each request passes these checks in order: method and path (405), then the X-Chiel-Action header
 * and JSON content type (400), then a flat JSON parse (400), then text, clientId and role (422),
 * and finally a 1 MiB cap on the produced WAV (413). Only then is the WAV returned. Its
 * X-Chiel-Voice header names the owner voice, although the audio comes from espeak-ng.
 */
public final class OwnerVoiceServer {
    private static final String ROUTE = "/api/voice/personal-speak";
    private static final int MAX_WAV_BYTES = 1024 * 1024;

    public static void main(String[] args) throws Exception {
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(args[1])) {
            keys.load(input, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(ROUTE, OwnerVoiceServer::handle);
        server.start();
        System.out.println("owner-voice stand-in listening on 127.0.0.1:" + args[0]);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod()) || !ROUTE.equals(exchange.getRequestURI().getPath())) {
                reply(exchange, 405, "text/plain", "method or route not allowed".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (!"1".equals(exchange.getRequestHeaders().getFirst("X-Chiel-Action"))
                    || contentType == null || !contentType.startsWith("application/json")) {
                reply(exchange, 400, "text/plain", "bad headers".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> body;
            try {
                body = parseFlatJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException malformed) {
                reply(exchange, 400, "text/plain", "bad json".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String text = body.get("text");
            String clientId = body.get("clientId");
            if (text == null || text.isBlank() || clientId == null || clientId.isEmpty()
                    || !"primary".equals(body.get("role"))) {
                reply(exchange, 422, "text/plain", "clientId, role primary and text required".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] wav = synthesise(text);
            if (wav.length > MAX_WAV_BYTES) {
                reply(exchange, 413, "text/plain", "speech too long".getBytes(StandardCharsets.UTF_8));
                return;
            }
            exchange.getResponseHeaders().set("X-Chiel-Voice", "owner-openvoice-v2");
            reply(exchange, 200, "audio/wav", wav);
            System.out.println("spoke chars=" + text.length() + " wavBytes=" + wav.length);
        } catch (Exception error) {
            System.out.println("error " + error);
        }
    }

    private static byte[] synthesise(String text) throws IOException, InterruptedException {
        Path wav = Files.createTempFile("owner-voice-", ".wav");
        try {
            Process espeak = new ProcessBuilder("espeak-ng", "-v", "nl", "-w", wav.toString(), "--stdin")
                    .redirectErrorStream(true).start();
            try (OutputStream input = espeak.getOutputStream()) {
                input.write(text.getBytes(StandardCharsets.UTF_8));
            }
            espeak.getInputStream().readAllBytes();
            if (espeak.waitFor() != 0) throw new IOException("espeak-ng failed");
            return Files.readAllBytes(wav);
        } finally {
            Files.deleteIfExists(wav);
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Reads one JSON object of string, number, boolean or null members; values come back as strings. */
    static Map<String, String> parseFlatJson(String json) {
        Map<String, String> members = new HashMap<>();
        int[] at = {skip(json, 0)};
        expect(json, at, '{');
        if (peek(json, at) == '}') return members;
        while (true) {
            String name = readString(json, at);
            expect(json, at, ':');
            String value = peek(json, at) == '"' ? readString(json, at) : readLiteral(json, at);
            members.put(name, value);
            if (peek(json, at) == ',') { at[0] = skip(json, at[0] + 1); continue; }
            expect(json, at, '}');
            return members;
        }
    }

    private static int skip(String json, int index) {
        while (index < json.length() && Character.isWhitespace(json.charAt(index))) index++;
        return index;
    }

    private static char peek(String json, int[] at) {
        if (at[0] >= json.length()) throw new IllegalArgumentException("unexpected end");
        return json.charAt(at[0]);
    }

    private static void expect(String json, int[] at, char wanted) {
        if (peek(json, at) != wanted) throw new IllegalArgumentException("expected " + wanted);
        at[0] = skip(json, at[0] + 1);
    }

    private static String readString(String json, int[] at) {
        if (peek(json, at) != '"') throw new IllegalArgumentException("expected string");
        StringBuilder out = new StringBuilder();
        int index = at[0] + 1;
        while (true) {
            if (index >= json.length()) throw new IllegalArgumentException("unterminated string");
            char c = json.charAt(index++);
            if (c == '"') break;
            if (c != '\\') { out.append(c); continue; }
            char escaped = json.charAt(index++);
            switch (escaped) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(json.substring(index, index + 4), 16)); index += 4; break;
                default: out.append(escaped);
            }
        }
        at[0] = skip(json, index);
        return out.toString();
    }

    private static String readLiteral(String json, int[] at) {
        int end = at[0];
        while (end < json.length() && ",}".indexOf(json.charAt(end)) < 0 && !Character.isWhitespace(json.charAt(end))) end++;
        String literal = json.substring(at[0], end);
        if (literal.isEmpty()) throw new IllegalArgumentException("expected value");
        at[0] = skip(json, end);
        return literal;
    }
}
