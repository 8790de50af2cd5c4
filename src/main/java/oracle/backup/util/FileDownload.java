/*
 * Wraps one HttpURLConnection for a single request; for HTTPS, the constructor gives it a TLS
 * context built only on the given trust manager. A caller may sign the request with
 * addHttpAuthHeader and send a body with putHttpRequestData. Then getHttpResponse,
 * getHttpResponseJson or getHttpResponseFile perform the request and store the code, message and
 * body in fields that the other getters return. Signing must come before the body is written,
 * because it sets headers and the fixed length, and the connection accepts these only before its
 * output stream is opened.
 */
package oracle.backup.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonStructure;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * One HTTP request. The response is read once, by getHttpResponse, and kept for the getters.
 */
public class FileDownload {

    private static final Logger lg = Logger.getLogger(FileDownload.class.getName());
    /**
     * English day and month names whatever the default locale; the literal GMT holds because the
     * time is formatted in UTC.
     */
    private static final DateTimeFormatter httpDate =
        DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    /**
     * The constant's name is passed to setRequestMethod as is.
     */
    public enum ReqMethod { GET, POST, PUT }

    private final HttpURLConnection conn;
    /**
     * Lets getHttpResponseJson reuse an answer that was already read instead of reading again.
     */
    private boolean responseRead = false;
    private int responseCode;
    private String responseMessage;
    /**
     * Set only for codes below 400; responseErrorBody only for 400 and above.
     */
    private byte[] responseBody;
    private String responseErrorBody;

    public FileDownload(String url, ReqMethod method, TrustManager tm) {
        try {
            // openConnection does not connect yet, so the method, headers and socket factory can
            // still be changed.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method.name());
            if(conn instanceof HttpsURLConnection) {
                SSLContext ctx = SSLContext.getInstance("TLS");
                // No key managers (no client certificate) and the default random source; only tm
                // decides which servers are trusted.
                ctx.init(null, new TrustManager[] { tm }, null);
                ((HttpsURLConnection) conn).setSSLSocketFactory(
                    ctx.getSocketFactory());
            }
        } catch (IOException | GeneralSecurityException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Signs the request with the API key: HTTP Signatures, rsa-sha256, over the date,
     * (request-target) and host headers, and over the body headers when a payload is given.
     * privateKey is the Base64 body of a PKCS#8 PEM key; keyId is tenancy/user/fingerprint.
     */
    public void addHttpAuthHeader(String keyId, String privateKey, byte[] payload) {
        URL url = conn.getURL();
        // The host header as HttpURLConnection sends it: the port only when not the default.
        String host = (url.getPort() == -1 || url.getPort() == url.getDefaultPort()) ?
            url.getHost() : url.getHost() + ":" + url.getPort();
        // The same string goes into the header and the signed text; a mismatch would fail
        // verification.
        String date = httpDate.format(ZonedDateTime.now(ZoneOffset.UTC));
        conn.setRequestProperty("date", date);
        String headers = "date (request-target) host";
        // The lines follow the order of the names in headers, joined by "\n" with no final
        // newline. url.getFile keeps the query, for example "(request-target): get /n/ns/b?x=1".
        String signing = String.format("date: %s\n(request-target): %s %s\nhost: %s",
            date, conn.getRequestMethod().toLowerCase(Locale.ROOT), url.getFile(), host);
        try {
            // The body headers are signed only when a payload is given.
            if(payload != null) {
                String sha = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(payload));
                conn.setRequestProperty("x-content-sha256", sha);
                conn.setRequestProperty("content-type", "application/json");
                // Content-Length comes from fixed-length streaming rather than a header; exactly
                // payload.length bytes must then be written, the same number that is signed.
                conn.setFixedLengthStreamingMode(payload.length);
                headers += " x-content-sha256 content-type content-length";
                signing += String.format(
                    "\nx-content-sha256: %s\ncontent-type: application/json\ncontent-length: %d",
                    sha, payload.length);
            }
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
            sig.update(signing.getBytes(StandardCharsets.UTF_8));
            conn.setRequestProperty("Authorization", String.format(
                "Signature version=\"1\",keyId=\"%s\",algorithm=\"rsa-sha256\"," +
                "headers=\"%s\",signature=\"%s\"", keyId, headers,
                Base64.getEncoder().encodeToString(sig.sign())));
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new RuntimeException("Could not sign the request", ex);
        }
        lg.fine(String.format("Signed %s with key %s", url, keyId));
    }

    public void putHttpRequestData(byte[] data) throws IOException {
        // Output must be enabled before getOutputStream, otherwise the connection refuses to send
        // a body.
        conn.setDoOutput(true);
        // Closing the stream completes the request body.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(data);
        }
    }

    /** Performs the request and reads the answer, the body or the error body. */
    public void getHttpResponse() throws IOException {
        // getResponseCode sends the request if it was not sent yet.
        responseCode = conn.getResponseCode();
        responseMessage = conn.getResponseMessage();
        // For 400 and above getInputStream throws, so the error stream is read; it may be null,
        // giving an empty string.
        if(responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
            try (InputStream err = conn.getErrorStream()) {
                responseErrorBody = (err == null) ? "" :
                    new String(err.readAllBytes(), StandardCharsets.UTF_8);
            }
        } else {
            try (InputStream in = conn.getInputStream()) {
                responseBody = in.readAllBytes();
            }
        }
        responseRead = true;
    }

    public int getHttpResponseCode() {
        return responseCode;
    }

    public String getHttpResponseMessage() {
        return responseMessage;
    }

    public String getHttpResponseBody() {
        // Null after an error answer or before any answer was read.
        return responseBody == null ? null :
            new String(responseBody, StandardCharsets.UTF_8);
    }

    public String getHttpResponseErrorBody() {
        return responseErrorBody;
    }

    /** The parsed JSON of a 2xx answer, or null for any other status. */
    public JsonStructure getHttpResponseJson() throws IOException {
        if(!responseRead) {
            getHttpResponse();
        }
        // For example, 201 is parsed and 404 returns null.
        if(responseCode / 100 != 2) {
            return null;
        }
        return Json.createReader(new StringReader(getHttpResponseBody())).read();
    }

    /** Performs the request and saves the body of a 200 answer into file. */
    public void getHttpResponseFile(File file) throws IOException {
        // Always performs the request, even after an earlier read.
        getHttpResponse();
        if(responseCode == HttpURLConnection.HTTP_OK) {
            Files.write(file.toPath(), responseBody);
        }
    }
}
