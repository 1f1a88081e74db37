/*
 * Stand-in for the two AWS servers that S3UploadWorker reaches through the real SDK, which can't be
 * had here. One HTTPS server on 127.0.0.1:443, started inside the test JVM:
 * - Cognito Identity (a sign-in service, a plain stand-in): GetId and GetCredentialsForIdentity
 *   answer one made-up identity and made-up credentials that expire in an hour.
 * - S3 (a small working replacement): HEAD answers the bucket's region; PUT stores the body, decoded
 *   from aws-chunked when it is so sent, as <dir>/<bucket>/<key> and answers its MD5 as ETag.
 * surefire's argLine points the SDK here: -Djdk.net.hosts.file=stubs/hosts maps the AWS host names
 * to 127.0.0.1, and stubs/standin.p12 (password "standin") is both key store and trust store. It
 * was made with:
 *   keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 36500 -storetype PKCS12
 *     -keystore stubs/standin.p12 -storepass standin -dname CN=s3.amazonaws.com
 *     -ext 'SAN=dns:s3.amazonaws.com,dns:*.s3.amazonaws.com,dns:*.s3-us-west-1.amazonaws.com,dns:cognito-identity.us-east-1.amazonaws.com'
 */
package org.renvaren.app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AwsStandIn {

    private final File mDir;
    private final String mIdentityId = "us-east-1:" + UUID.randomUUID();
    private final HttpsServer mServer;

    /**
     * Starts serving; S3 objects are stored below dir.
     */
    public AwsStandIn(File dir) throws Exception {
        mDir = dir;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            if (target != null) {
                answerCognito(exchange, target);
            } else if ("PUT".equals(exchange.getRequestMethod())) {
                storeObject(exchange, body);
            } else {
                // Any other request, GET included, gets 200 with region us-east-1 and no body.
                // Real S3 answers GET with the object and HEAD with the bucket's own region.
                exchange.getResponseHeaders().add("x-amz-bucket-region", "us-east-1");
                exchange.sendResponseHeaders(200, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private void answerCognito(HttpExchange exchange, String target) throws IOException {
        String json;
        if (target.endsWith("GetId")) {
            json = String.format("{\"IdentityId\":\"%s\"}", mIdentityId);
        } else if (target.endsWith("GetCredentialsForIdentity")) {
            long expiration = System.currentTimeMillis() / 1000 + 3600;
            json = String.format("{\"IdentityId\":\"%s\",\"Credentials\":{\"AccessKeyId\":\"standin-key\","
                    + "\"SecretKey\":\"standin-secret\",\"SessionToken\":\"standin-token\",\"Expiration\":%d}}",
                    mIdentityId, expiration);
        } else {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        byte[] answer = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
    }

    private void storeObject(HttpExchange exchange, byte[] body) throws Exception {
        // No signature is checked here, including each chunk's. Real S3 rejects a wrong signature
        // with 403.
        String contentHash = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        if (contentHash != null && contentHash.startsWith("STREAMING-")) {
            body = decodeChunks(body);
        }
        String bucket = exchange.getRequestHeaders().getFirst("Host").split("\\.")[0];
        File file = new File(new File(mDir, bucket), exchange.getRequestURI().getPath().substring(1));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);

        byte[] md5 = MessageDigest.getInstance("MD5").digest(body);
        exchange.getResponseHeaders().add("ETag", String.format("\"%032x\"", new BigInteger(1, md5)));
        exchange.sendResponseHeaders(200, -1);
    }

    /**
     * aws-chunked: each chunk is "<hex size>;chunk-signature=...\r\n<data>\r\n", the last one empty.
     */
    private static byte[] decodeChunks(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (true) {
            int lineEnd = pos;
            while (body[lineEnd] != '\r') {
                lineEnd++;
            }
            String header = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0], 16);
            if (size == 0) {
                return out.toByteArray();
            }
            pos = lineEnd + 2;
            out.write(body, pos, size);
            pos += size + 2;
        }
    }
}
