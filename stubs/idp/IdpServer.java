// Stand-in for the identity provider at FenbetiaAuth.ISSUER (sso.idp.example), which these
// machines can't reach: OpenID discovery, an authorization endpoint that plays the signed-in user
// (or denies, given deny=1), and a token endpoint for authorization_code and refresh_token grants
// whose id_token is an unsigned JWT. HTTPS on 127.0.0.1, port 443 unless given.
// Run: java stubs/idp/IdpServer.java target/idp.p12 [port]   (the build makes the key store)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class IdpServer {
    static final String ISSUER = "https://sso.idp.example/realms/main";
    static final String EMAIL = "user@fenbetia.example";
    /** Code or refresh token to {client_id, nonce} of the authorization request. */
    static final Map<String, String[]> codes = new ConcurrentHashMap<>(), refreshTokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/realms/main/", x -> {
            try { handle(x); } finally { x.close(); }
        });
        server.start();
        System.out.println("identity provider on port " + port);
    }

    static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath().substring("/realms/main".length());
        if (path.equals("/.well-known/openid-configuration")) {
            // jwks_uri is advertised, but /certs answers 404, where an OpenID provider serves its
            // signing keys there.
            send(x, 200, "{\"issuer\":\"" + ISSUER + "\",\"authorization_endpoint\":\"" + ISSUER + "/auth\","
                + "\"token_endpoint\":\"" + ISSUER + "/token\",\"jwks_uri\":\"" + ISSUER + "/certs\","
                + "\"response_types_supported\":[\"code\"],\"subject_types_supported\":[\"public\"],"
                + "\"id_token_signing_alg_values_supported\":[\"none\"]}");
        } else if (path.equals("/auth")) {
            // Nothing in the request is validated: any client_id and redirect_uri are accepted,
            // unlike an OpenID provider, which checks both against the registered client; state is
            // also returned empty when the request had none, where a provider leaves it out.
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            String to = q.get("redirect_uri") + "?state=" + enc(q.getOrDefault("state", ""));
            if ("1".equals(q.get("deny"))) {
                to += "&error=access_denied&error_description=" + enc("The user denied the request");
            } else {
                String code = UUID.randomUUID().toString();
                codes.put(code, new String[] {q.get("client_id"), q.get("nonce")});
                to += "&code=" + code;
            }
            x.getResponseHeaders().set("Location", to);
            x.sendResponseHeaders(302, -1);
        } else if (path.equals("/token") && x.getRequestMethod().equals("POST")) {
            Map<String, String> q = form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // No client_id, redirect_uri or PKCE code_verifier is checked against the grant, which
            // an OpenID provider checks for an authorization_code grant.
            String[] grant = "refresh_token".equals(q.get("grant_type"))
                ? refreshTokens.get(q.getOrDefault("refresh_token", ""))
                : "authorization_code".equals(q.get("grant_type")) ? codes.remove(q.getOrDefault("code", "")) : null;
            if (grant == null) { send(x, 400, "{\"error\":\"invalid_grant\"}"); return; }
            String refresh = UUID.randomUUID().toString();
            refreshTokens.put(refresh, grant);
            long now = System.currentTimeMillis() / 1000;
            String claims = "{\"iss\":\"" + ISSUER + "\",\"aud\":\"" + grant[0] + "\",\"sub\":\"user-1\",\"email\":\""
                + EMAIL + "\",\"iat\":" + now + ",\"exp\":" + (now + 3600)
                + (grant[1] == null ? "" : ",\"nonce\":\"" + grant[1] + "\"") + "}";
            String idToken = b64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + b64(claims) + ".";
            send(x, 200, "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,"
                + "\"refresh_token\":\"" + refresh + "\",\"id_token\":\"" + idToken + "\"}");
        } else {
            send(x, 404, "{\"error\":\"not_found\"}");
        }
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String p : s.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8),
                URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange x, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, body.length);
        x.getResponseBody().write(body);
    }
}
