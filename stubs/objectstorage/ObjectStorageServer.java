/*
 * Stand-in for the cloud's object storage service and for the library download site, which
 * cannot be reached here. It is not part of the tool's jar. Start it with
 *
 *     java stubs/objectstorage/ObjectStorageServer.java <port> <public key PEM file> <library folder>
 *
 * It listens on 127.0.0.1 (port 0 takes a free one), prints the port and the fingerprint of
 * the public key, and keeps its buckets and lifecycle policies in memory. Requests under /n/
 * must be signed with the private key of that public key; /lib/<path> serves the file at that
 * path under the library folder.
 */
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ObjectStorageServer {

    /**
     * The namespace here is fixed, whereas the real service returns the namespace of the caller's
     * tenancy.
     */
    private static final String namespace = "backupns";
    private static final Pattern stringField =
        Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final PublicKey publicKey;
    private final String fingerprint;
    private final Path libDir;
    // Bucket name to its JSON, and bucket name to its lifecycle policy as it was sent.
    private final Map<String, String> buckets = new HashMap<>();
    private final Map<String, byte[]> policies = new HashMap<>();

    private ObjectStorageServer(byte[] der, Path libDir) throws Exception {
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        List<String> hex = new ArrayList<>();
        for(byte b : MessageDigest.getInstance("MD5").digest(der)) {
            hex.add(String.format("%02x", b));
        }
        fingerprint = String.join(":", hex);
        this.libDir = libDir.toRealPath();
    }

    public static void main(String[] args) throws Exception {
        String pem = Files.readString(Paths.get(args[1]));
        byte[] der = Base64.getDecoder().decode(
            pem.replaceAll("-----(BEGIN|END) [^-]*-----", "").replaceAll("\\s", ""));
        ObjectStorageServer oss = new ObjectStorageServer(der, Paths.get(args[2]));
        HttpServer server = HttpServer.create(
            new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/n/", oss::objectStorage);
        server.createContext("/lib/", oss::library);
        server.start();
        System.out.println("Port: " + server.getAddress().getPort());
        System.out.println("Fingerprint: " + oss.fingerprint);
    }

    private void library(HttpExchange ex) throws IOException {
        Path file = libDir.resolve(ex.getRequestURI().getPath().substring("/lib/".length()))
            .normalize();
        if(!file.startsWith(libDir) || !Files.isRegularFile(file)) {
            send(ex, 404, error("NotFound", "No such file"));
        } else {
            send(ex, 200, Files.readAllBytes(file));
        }
    }

    private void objectStorage(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String failure = authenticate(ex, body);
        if(failure != null) {
            send(ex, 401, error("NotAuthenticated", failure));
            return;
        }
        String method = ex.getRequestMethod();
        // "", or "<ns>/b/", "<ns>/b/<bucket>", "<ns>/b/<bucket>/l"
        String[] path = ex.getRequestURI().getPath().substring("/n/".length()).split("/", -1);
        if(path.length == 1 && path[0].isEmpty() && method.equals("GET")) {
            send(ex, 200, ("\"" + namespace + "\"").getBytes(StandardCharsets.UTF_8));
        } else if(path.length < 3 || path.length > 4 || !path[0].equals(namespace)
                || !path[1].equals("b") || (path.length == 4 && !path[3].equals("l"))) {
            send(ex, 404, error("NotFound", "No such resource"));
        } else if(path.length == 3 && path[2].isEmpty() && method.equals("POST")) {
            Map<String, String> fields = new HashMap<>();
            Matcher m = stringField.matcher(new String(body, StandardCharsets.UTF_8));
            while(m.find()) {
                fields.put(m.group(1), m.group(2));
            }
            String name = fields.get("name");
            String compartmentId = fields.get("compartmentId");
            if(name == null || name.isEmpty() || compartmentId == null) {
                send(ex, 400, error("InvalidParameter", "name and compartmentId are required"));
            } else if(buckets.containsKey(name)) {
                send(ex, 409, error("BucketAlreadyExists", "Bucket " + name + " exists"));
            } else {
                // The bucket JSON holds only name, namespace and compartmentId, while a real
                // bucket also carries fields such as etag, createdBy and timeCreated.
                buckets.put(name, String.format(
                    "{\"name\":\"%s\",\"namespace\":\"%s\",\"compartmentId\":\"%s\"}",
                    name, namespace, compartmentId));
                send(ex, 200, buckets.get(name).getBytes(StandardCharsets.UTF_8));
            }
        } else if(!buckets.containsKey(path[2])) {
            send(ex, 404, error("BucketNotFound", "No bucket " + path[2]));
        } else if(path.length == 3 && method.equals("GET")) {
            send(ex, 200, buckets.get(path[2]).getBytes(StandardCharsets.UTF_8));
        } else if(path.length == 4 && method.equals("PUT")) {
            // Any body is stored and echoed back as sent, with no check of its rules, unlike the
            // real service, which validates the lifecycle policy.
            policies.put(path[2], body);
            send(ex, 200, body);
        } else if(path.length == 4 && method.equals("GET") && policies.containsKey(path[2])) {
            send(ex, 200, policies.get(path[2]));
        } else if(path.length == 4 && method.equals("GET")) {
            send(ex, 404, error("LifecyclePolicyNotFound", "No lifecycle policy"));
        } else {
            send(ex, 405, error("MethodNotAllowed", method + " is not allowed here"));
        }
    }

    /** Checks the request's signature; returns null when it holds, else why it does not. */
    private String authenticate(HttpExchange ex, byte[] body) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if(auth == null || !auth.startsWith("Signature ")) {
            return "No signature";
        }
        Map<String, String> params = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
        while(m.find()) {
            params.put(m.group(1), m.group(2));
        }
        String keyId = params.get("keyId");
        // Only the fingerprint at the end of keyId is checked; the tenancy and user parts before
        // it are ignored, unlike the real service.
        if(keyId == null || !keyId.endsWith("/" + fingerprint)) {
            return "Unknown key " + keyId;
        }
        List<String> headers = Arrays.asList(params.getOrDefault("headers", "").split(" "));
        // The date header must be among the signed headers, but its value is never compared with
        // the clock, whereas the real service rejects requests whose date is too far off.
        List<String> required = new ArrayList<>(Arrays.asList("date", "(request-target)", "host"));
        String method = ex.getRequestMethod();
        if(body.length > 0 || method.equals("POST") || method.equals("PUT")) {
            required.addAll(Arrays.asList("x-content-sha256", "content-type", "content-length"));
        }
        if(!headers.containsAll(required)) {
            return "The signed headers must include " + String.join(" ", required);
        }
        try {
            if(headers.contains("x-content-sha256")) {
                String sha = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(body));
                if(!sha.equals(ex.getRequestHeaders().getFirst("x-content-sha256"))) {
                    return "x-content-sha256 does not match the body";
                }
            }
            List<String> lines = new ArrayList<>();
            for(String h : headers) {
                String value = h.equals("(request-target)") ?
                    method.toLowerCase() + " " + ex.getRequestURI().getRawPath() +
                        (ex.getRequestURI().getRawQuery() == null ?
                            "" : "?" + ex.getRequestURI().getRawQuery()) :
                    ex.getRequestHeaders().getFirst(h);
                if(value == null) {
                    return "Missing header " + h;
                }
                lines.add(h + ": " + value);
            }
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            sig.update(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
            if(!sig.verify(Base64.getDecoder().decode(params.getOrDefault("signature", "")))) {
                return "The signature does not verify";
            }
        } catch (Exception e) {
            return "The signature does not verify: " + e;
        }
        return null;
    }

    private static byte[] error(String code, String message) {
        return String.format("{\"code\":\"%s\",\"message\":\"%s\"}", code,
            message.replace("\\", "\\\\").replace("\"", "\\\""))
            .getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        String type = ex.getRequestURI().getPath().startsWith("/lib/") && status == 200 ?
            "application/octet-stream" : "application/json";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
