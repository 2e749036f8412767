/*
 * Stand-in for the Airlock 2FA cloud service (the Futurae Auth and Admin REST APIs under /srv/auth and /srv/admin),
 * which can't be had here. It serves the calls that com.taldezo.iam.factor makes (users, devices, activation, approval, status)
 * and keeps their state in memory; requests must carry the Futurae MAC (FuturaeMacDigest) of the configured keys.
 * Under /stub it plays the user's mobile app: it activates a device with an activation code, recovers the devices of
 * a recovery binding token on a fresh installation (new devices, migrated from the old ones), answers a pending
 * approval and shows a device's current passcode (TOTP, RFC 6238) or its OTP for an offline QR code's session.
 *
 * Start: java -cp <the Maven runtime classpath> stubs/airlock2fa-server/Airlock2FAServer.java [port [serviceId authKey adminKey]]
 */

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Airlock2FAServer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final List<String> APP_CAPABILITIES = List.of("approve", "qr_code", "mobile_totp", "mobile_auth");
    private static final long SESSION_TIMEOUT_SECS = 120;

    record Device(String id, String userId, String type, String[] displayName, byte[] secret, long createdAt, String migratedFrom) {}

    record User(String id, String[] username, String[] displayName, String[] status, long createdAt,
                Map<String, Device> devices) {}

    record Enrollment(String code, String shortCode, String userId, long createdAt, long expiresAt, String[] deviceId) {
        String status() {
            return deviceId[0] != null ? "success" : Instant.now().getEpochSecond() > expiresAt ? "expired" : "pending";
        }
    }

    /** An approval session; {@code answer} holds the app's answer and the device that gave it. */
    record Session(String id, String userId, String deviceId, String factor, Object extraInfo, long createdAt,
                   String[] answer) {
        String result() {
            if (answer[0] != null) {
                return answer[0];
            }
            return Instant.now().getEpochSecond() - createdAt > SESSION_TIMEOUT_SECS ? "timeout" : "waiting";
        }
    }

    /** An error answer in Futurae's form. */
    static final class ApiError extends RuntimeException {
        final int httpStatus;
        final int code;

        ApiError(int httpStatus, int code, String message) {
            super(message);
            this.httpStatus = httpStatus;
            this.code = code;
        }
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, Enrollment> enrollments = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, List<?>> bindingTokens = new ConcurrentHashMap<>();
    private final String serviceId;
    private final String authKey;
    private final String adminKey;
    private final int port;

    Airlock2FAServer(int port, String serviceId, String authKey, String adminKey) {
        this.port = port;
        this.serviceId = serviceId;
        this.authKey = authKey;
        this.adminKey = adminKey;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8790;
        String serviceId = args.length > 1 ? args[1] : "stub-service";
        String authKey = args.length > 2 ? args[2] : "stub-auth-key";
        String adminKey = args.length > 3 ? args[3] : "stub-admin-key";
        Airlock2FAServer server = new Airlock2FAServer(port, serviceId, authKey, adminKey);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", server::handle);
        http.start();
        System.out.printf("Airlock 2FA stand-in on http://127.0.0.1:%d (service ID %s)%n", port, serviceId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            Object answer;
            if (path.startsWith("/srv/auth/v1/")) {
                checkMac(exchange, method, query == null ? path : path + "?" + query, body, authKey);
                answer = authApi(method, path.substring("/srv/auth/v1/".length()), read(body));
            } else if (path.startsWith("/srv/admin/v1/")) {
                checkMac(exchange, method, query == null ? path : path + "?" + query, body, adminKey);
                answer = adminApi(method, path.substring("/srv/admin/v1/".length()), read(body));
            } else if (path.startsWith("/stub/qr")) {
                sendPng(exchange, query == null ? "" : java.net.URLDecoder.decode(query.replaceFirst("^data=", ""), StandardCharsets.UTF_8));
                return;
            } else if (path.startsWith("/stub/")) {
                answer = device(method, path.substring("/stub/".length()), read(body));
            } else {
                throw new ApiError(404, 40400, "Not found");
            }
            send(exchange, 200, answer);
        } catch (ApiError e) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("error", true);
            error.put("code", e.code);
            error.put("message", e.getMessage());
            send(exchange, e.httpStatus, error);
        } catch (RuntimeException e) {
            send(exchange, 400, Map.of("error", true, "code", 40000, "message", String.valueOf(e.getMessage())));
        }
    }

    // --- Auth API -------------------------------------------------------------------------------------------------

    private Object authApi(String method, String path, Map<String, Object> req) {
        String[] p = path.split("/");
        if (path.equals("user/preauth")) {
            User user = user(str(req, "user_id"));
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("result", !user.devices().isEmpty() && "enabled".equals(user.status()[0]) ? "auth" : "deny");
            r.put("user_status", user.status()[0]);
            r.put("allowed_factors", allowedFactors(user));
            r.put("devices", user.devices().values().stream().map(this::authDevice).toList());
            return r;
        }
        if (p[0].equals("users") && p.length == 2) {
            User user = user(p[1]);
            if (method.equals("POST")) {
                if (req.get("username") != null) user.username()[0] = str(req, "username");
                if (req.get("display_name") != null) user.displayName()[0] = str(req, "display_name");
            }
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("username", user.username()[0]);
            r.put("display_name", user.displayName()[0]);
            r.put("status", user.status()[0]);
            r.put("allowed_factors", allowedFactors(user));
            r.put("devices", user.devices().values().stream().map(this::userDevice).toList());
            return r;
        }
        switch (path) {
            case "user/enroll": {
                String userId = (String) req.get("user_id");
                User user = userId != null ? user(userId) : newUser((String) req.get("username"), (String) req.get("display_name"));
                Enrollment e = newEnrollment(user, req.get("valid_secs") == null ? 600 : ((Number) req.get("valid_secs")).longValue());
                Map<String, Object> r = enrollmentAnswer(e);
                if (Boolean.TRUE.equals(req.get("short_code"))) r.put("activation_code_short", e.shortCode());
                r.put("enrollment_id", e.code());
                r.put("expiration", e.expiresAt());
                r.put("username", user.username()[0]);
                return r;
            }
            case "user/enroll_status": {
                Enrollment e = enrollments.get(str(req, "activation_code"));
                if (e == null || !e.userId().equals(str(req, "user_id"))) throw new ApiError(400, 40000, "Unknown activation code");
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("result", e.status());
                if (e.deviceId()[0] != null) r.put("device_id", e.deviceId()[0]);
                return r;
            }
            case "user/unenroll": {
                User user = user(str(req, "user_id"));
                if (user.devices().remove(str(req, "device_id")) == null) throw new ApiError(404, 40400, "Unknown device");
                return Map.of("result", "success");
            }
            case "binding_token": {
                String token = HexFormat.of().formatHex(randomBytes(16));
                bindingTokens.put(token, "account_recovery".equals(req.get("flow")) ? (List<?>) req.get("device_ids") : List.of());
                return Map.of("binding_token", token);
            }
            case "user/auth", "user/auth/transaction":
                return authenticate(user(str(req, "user_id")), req);
            case "user/auth/status": {
                Session s = session(str(req, "session_id"));
                Map<String, Object> r = new LinkedHashMap<>();
                String result = s.result();
                r.put("result", result);
                r.put("status", result.equals("allow") ? "allow" : result.equals("waiting") ? "waiting" : s.answer()[0] == null ? "timeout_retry" : "deny");
                r.put("user_id", s.userId());
                if (s.deviceId() != null || s.answer()[1] != null) r.put("device_id", s.deviceId() != null ? s.deviceId() : s.answer()[1]);
                return r;
            }
            case "user/auth/abort": {
                Session s = session(str(req, "session_id"));
                s.answer()[0] = "deny";
                return Map.of("result", "deny", "status", "aborted");
            }
            default:
                if (p.length == 3 && (p[0] + "/" + p[1]).equals("user/devices")) {
                    Device d = device(p[2]);
                    if (req.get("display_name") != null) d.displayName()[0] = str(req, "display_name");
                    return authDevice(d);
                }
                throw new ApiError(404, 40400, "Unknown Auth API call " + method + " " + path);
        }
    }

    private Object authenticate(User user, Map<String, Object> req) {
        if (!"enabled".equals(user.status()[0])) {
            return immediate("deny", user.status()[0], null, user.id());
        }
        if (req.get("session_id") != null) {
            Session s = session(str(req, "session_id"));
            Device d = user.devices().get(s.deviceId());
            boolean ok = d != null && s.result().equals("waiting") && otp(d.secret(), s.id().getBytes(StandardCharsets.UTF_8)).equals(str(req, "passcode"));
            if (ok) s.answer()[0] = "allow";
            return immediate(ok ? "allow" : "deny", ok ? "allow" : "deny", s.deviceId(), user.id());
        }
        String factor = str(req, "factor");
        if (factor.equals("passcode")) {
            String passcode = str(req, "passcode");
            for (Device d : user.devices().values()) {
                if (totp(d.secret(), Instant.now().getEpochSecond() / 30).equals(passcode)) {
                    return immediate("allow", "allow", d.id(), user.id());
                }
            }
            return immediate("deny", "deny", null, user.id());
        }
        String deviceId = "auto".equals(req.get("device_id")) || "all".equals(req.get("device_id")) ? null : (String) req.get("device_id");
        if (deviceId != null && !user.devices().containsKey(deviceId)) {
            throw new ApiError(400, 40000, "Unknown device " + deviceId);
        }
        if (user.devices().isEmpty()) {
            throw new ApiError(400, 40000, "User has no device");
        }
        Session s = new Session(UUID.randomUUID().toString(), user.id(), deviceId, factor,
                req.get("extra_info"), Instant.now().getEpochSecond(), new String[2]);
        sessions.put(s.id(), s);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("session_id", s.id());
        if (factor.equals("qr_code") || factor.equals("online_qr_code")) {
            r.put("qrcode_url", "http://127.0.0.1:" + port + "/stub/qr?data=" + URLEncoder.encode("futurae://auth?session=" + s.id(), StandardCharsets.UTF_8));
        }
        if (factor.equals("mobile_auth") || factor.equals("qr_code") && !Boolean.TRUE.equals(req.get("offline"))) {
            r.put("mobile_auth_uri", "futurae://auth?session=" + s.id());
            r.put("mobile_auth_universal_link", "http://127.0.0.1:" + port + "/stub/auth?session=" + s.id());
            r.put("qrcode_data_uri", "data:image/png;base64," + Base64.getEncoder().encodeToString(png("futurae://auth?session=" + s.id())));
        }
        return r;
    }

    // --- Admin API ------------------------------------------------------------------------------------------------

    private Object adminApi(String method, String path, Map<String, Object> req) {
        String[] p = path.split("/");
        if (p[0].equals("users") && p.length == 1 && method.equals("POST")) {
            User user = newUser(null, (String) req.get("display_name"));
            return enrollmentAnswer(newEnrollment(user, validSecs(req)));
        }
        if (p[0].equals("users") && p.length == 2) {
            User user = user(p[1]);
            switch (method) {
                case "DELETE" -> {
                    users.remove(user.id());
                    return Map.of();
                }
                case "PUT" -> user.status()[0] = str(req, "status");
                default -> { }
            }
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("user_id", user.id());
            r.put("display_name", user.displayName()[0]);
            r.put("created_at", user.createdAt());
            // This stub never changes updated_at, even after a PUT changes the status, whereas the
            // real service records the time of the last update.
            r.put("updated_at", user.createdAt());
            // This stub never counts failed attempts, so failed_attempts is always 0 and
            // max_attempts always 10, unlike the real service, which counts them per user.
            r.put("failed_attempts", 0);
            r.put("max_attempts", 10);
            r.put("status", user.status()[0]);
            r.put("allowed_factors", allowedFactors(user));
            return r;
        }
        if (p[0].equals("users") && p.length == 3 && p[2].equals("devices")) {
            User user = user(p[1]);
            if (method.equals("POST")) {
                return enrollmentAnswer(newEnrollment(user, validSecs(req)));
            }
            List<Map<String, Object>> devices = user.devices().values().stream().map(this::userDevice).toList();
            return Map.of("count", devices.size(), "devices", devices);
        }
        if (p[0].equals("enrollments") && p.length == 2) {
            Enrollment e = enrollments.get(p[1]);
            if (e == null) throw new ApiError(404, 40400, "Unknown enrollment");
            if (method.equals("DELETE")) {
                enrollments.remove(p[1]);
                return Map.of();
            }
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("activation_code", e.code());
            r.put("activation_code_short", e.shortCode());
            r.put("activation_qrcode_url", enrollmentAnswer(e).get("activation_qrcode_url"));
            r.put("user_id", e.userId());
            r.put("status", e.status());
            if (e.deviceId()[0] != null) r.put("enrolled_device_id", e.deviceId()[0]);
            r.put("expires_at", e.expiresAt());
            r.put("created_at", e.createdAt());
            return r;
        }
        if (p[0].equals("devices") && p.length == 2) {
            Device d = device(p[1]);
            if (method.equals("DELETE")) {
                users.get(d.userId()).devices().remove(d.id());
                return Map.of();
            }
            return userDevice(d);
        }
        throw new ApiError(404, 40400, "Unknown Admin API call " + method + " " + path);
    }

    // --- The user's app -------------------------------------------------------------------------------------------

    private Object device(String method, String path, Map<String, Object> req) {
        String[] p = path.split("/");
        if (path.equals("activate") && method.equals("POST")) {
            Enrollment e = enrollments.values().stream()
                    .filter(x -> x.code().equals(req.get("activation_code")) || x.shortCode().equals(req.get("activation_code")))
                    .findFirst().orElseThrow(() -> new ApiError(404, 40400, "Unknown activation code"));
            if (!e.status().equals("pending")) throw new ApiError(400, 40000, "Enrollment is " + e.status());
            User user = user(e.userId());
            String type = req.get("type") == null ? "android" : str(req, "type");
            Device d = new Device(UUID.randomUUID().toString(), user.id(), type, new String[] {type + " device"},
                    randomBytes(20), Instant.now().getEpochSecond(), null);
            user.devices().put(d.id(), d);
            e.deviceId()[0] = d.id();
            return Map.of("device_id", d.id(), "user_id", user.id());
        }
        if (path.equals("recover") && method.equals("POST")) {
            List<?> deviceIds = bindingTokens.remove(str(req, "binding_token"));
            if (deviceIds == null) throw new ApiError(400, 40000, "Unknown binding token");
            List<String> recovered = new ArrayList<>();
            for (Object id : deviceIds) {
                User user = users.values().stream().filter(u -> u.devices().containsKey(id)).findFirst().orElse(null);
                if (user == null) continue;
                Device old = user.devices().remove(id);
                Device d = new Device(UUID.randomUUID().toString(), user.id(), old.type(), new String[] {old.displayName()[0]},
                        randomBytes(20), Instant.now().getEpochSecond(), old.id());
                user.devices().put(d.id(), d);
                recovered.add(d.id());
            }
            return Map.of("device_ids", recovered);
        }
        if (p[0].equals("users") && p.length == 3 && p[2].equals("sessions")) {
            return sessions.values().stream().filter(s -> s.userId().equals(p[1]) && s.result().equals("waiting"))
                    .map(s -> Map.of("session_id", s.id(), "factor", s.factor(), "extra_info", s.extraInfo() == null ? List.of() : s.extraInfo()))
                    .toList();
        }
        if (p[0].equals("sessions") && p.length == 2 && method.equals("POST")) {
            Session s = session(p[1]);
            if (!s.result().equals("waiting")) throw new ApiError(400, 40000, "Session is " + s.result());
            s.answer()[0] = "approve".equals(req.get("answer")) ? "allow" : "deny";
            s.answer()[1] = (String) req.get("device_id");
            return Map.of("result", s.answer()[0]);
        }
        if (p[0].equals("sessions") && p.length == 3 && p[2].equals("otp")) {
            Session s = session(p[1]);
            return Map.of("otp", otp(device(s.deviceId()).secret(), s.id().getBytes(StandardCharsets.UTF_8)));
        }
        if (p[0].equals("devices") && p.length == 3 && p[2].equals("passcode")) {
            return Map.of("passcode", totp(device(p[1]).secret(), Instant.now().getEpochSecond() / 30));
        }
        throw new ApiError(404, 40400, "Unknown call " + method + " /stub/" + path);
    }

    // --- State ----------------------------------------------------------------------------------------------------

    private User newUser(String username, String displayName) {
        String id = UUID.randomUUID().toString();
        User user = new User(id, new String[] {username}, new String[] {displayName}, new String[] {"enabled"},
                Instant.now().getEpochSecond(), new LinkedHashMap<>());
        users.put(id, user);
        return user;
    }

    private Enrollment newEnrollment(User user, long validSecs) {
        long now = Instant.now().getEpochSecond();
        String code = HexFormat.of().formatHex(randomBytes(16));
        String shortCode = String.format("%016d", Math.floorMod(ByteBuffer.wrap(randomBytes(8)).getLong(), 10_000_000_000_000_000L));
        Enrollment e = new Enrollment(code, shortCode, user.id(), now, now + validSecs, new String[1]);
        enrollments.put(code, e);
        return e;
    }

    private Map<String, Object> enrollmentAnswer(Enrollment e) {
        String uri = "futurae://enroll?activation_code=" + e.code();
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("user_id", e.userId());
        r.put("activation_code", e.code());
        r.put("activation_code_uri", uri);
        r.put("activation_qrcode_url", "http://127.0.0.1:" + port + "/stub/qr?data=" + URLEncoder.encode(uri, StandardCharsets.UTF_8));
        r.put("activation_universal_link", "http://127.0.0.1:" + port + "/stub/activate?activation_code=" + e.code());
        return r;
    }

    private User user(String id) {
        User user = id == null ? null : users.get(id);
        if (user == null) throw new ApiError(400, 40000, "Unknown user " + id);
        return user;
    }

    private Device device(String id) {
        return users.values().stream().map(u -> u.devices().get(id)).filter(d -> d != null).findFirst()
                .orElseThrow(() -> new ApiError(404, 40400, "Unknown device " + id));
    }

    private Session session(String id) {
        Session s = id == null ? null : sessions.get(id);
        if (s == null) throw new ApiError(400, 40000, "Unknown session " + id);
        return s;
    }

    private static List<String> allowedFactors(User user) {
        List<String> factors = new ArrayList<>();
        if (!user.devices().isEmpty()) {
            factors.addAll(List.of("approve", "qr_code", "passcode", "mobile_auth"));
        }
        return factors;
    }

    private Map<String, Object> authDevice(Device d) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("device_id", d.id());
        r.put("display_name", d.displayName()[0]);
        r.put("enrolled_at", d.createdAt());
        r.put("capabilities", APP_CAPABILITIES);
        r.put("type", d.type());
        if (d.migratedFrom() != null) r.put("migrated_from_device_id", d.migratedFrom());
        return r;
    }

    private Map<String, Object> userDevice(Device d) {
        Map<String, Object> r = authDevice(d);
        r.put("user_id", d.userId());
        r.put("created_at", d.createdAt());
        r.put("updated_at", d.createdAt());
        // Every device reports the same fixed app version and is always marked as supported,
        // whereas the real service reports the version of the app that is actually installed.
        r.put("version", "2.0.0");
        r.put("version_supported", true);
        return r;
    }

    private static Map<String, Object> immediate(String result, String status, String deviceId, String userId) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("result", result);
        r.put("status", status);
        r.put("status_msg", result.equals("allow") ? "Authentication successful" : "Authentication denied");
        r.put("user_id", userId);
        if (deviceId != null) r.put("device_id", deviceId);
        return r;
    }

    private static long validSecs(Map<String, Object> req) {
        return req.get("valid_secs") == null ? 600 : ((Number) req.get("valid_secs")).longValue();
    }

    // --- Wire -----------------------------------------------------------------------------------------------------

    /** Checks the Authorization header: Basic base64(serviceId:hex(HMAC-SHA256(key, date\nMETHOD\nhost\npath\nbody\n))). */
    private void checkMac(HttpExchange exchange, String method, String pathAndQuery, String body, String key) {
        String date = exchange.getRequestHeaders().getFirst("FT-Date");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (date == null || authorization == null || host == null || !authorization.startsWith("Basic ")) {
            throw new ApiError(401, 40100, "Unauthorized");
        }
        String hostname = host.replaceFirst(":\\d+$", "");
        String message = String.join("\n", date, method, hostname, pathAndQuery, body) + "\n";
        String expected = serviceId + ":" + hmacHex(key, message);
        String given = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8))) {
            throw new ApiError(401, 40100, "Unauthorized");
        }
    }

    private static String hmacHex(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Six-digit TOTP (RFC 6238 with HMAC-SHA1) of the given 30-second step. */
    static String totp(byte[] secret, long step) {
        return otp(secret, ByteBuffer.allocate(8).putLong(step).array());
    }

    /** Six-digit OTP of HMAC-SHA1 over the challenge with dynamic truncation: a time step, or an offline QR code's session. */
    static String otp(byte[] secret, byte[] challenge) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            byte[] h = mac.doFinal(challenge);
            int o = h[h.length - 1] & 0xf;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format("%06d", bin % 1_000_000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static String str(Map<String, Object> req, String key) {
        Object v = req.get(key);
        if (v == null) throw new ApiError(400, 40000, "Missing " + key);
        return v.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> read(String body) throws IOException {
        return body.isBlank() ? new LinkedHashMap<>() : JSON.readValue(body, Map.class);
    }

    private static void send(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static void sendPng(HttpExchange exchange, String data) throws IOException {
        byte[] png = png(data);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        exchange.getResponseBody().write(png);
        exchange.close();
    }

    private static byte[] png(String data) {
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, 240, 240), "PNG", png);
            return png.toByteArray();
        } catch (IOException | com.google.zxing.WriterException e) {
            throw new IllegalStateException(e);
        }
    }
}
