/*
 * Runs the install tool end to end in child JVMs against a local object storage server, which is
 * started once for the class from stubs/. The tests check exit codes, output, the written config
 * file and the wallet contents. startServer first makes a key pair with the tool itself and writes
 * a random library under the platform's directory. It then passes the public key and library root
 * to the server, whose first two output lines give its port and key fingerprint. All tests share
 * one wallet directory and config file, so each check reads what the most recent install wrote.
 */
package oracle.backup.opc.install;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.backup.util.CreateWallet;
import oracle.backup.util.Platforms;

/** The jobs that talk to the object storage service, against the stand-in server in stubs/. */
class ServiceJobsTest {

    /**
     * Passed as -tOCID; a bucket created without -cOCID is expected to report this value as its
     * compartment.
     */
    private static final String tenancy = "ocid1.tenancy.t1";

    /**
     * Static, so one directory serves every test in the class along with the server.
     */
    @TempDir
    static Path tmp;
    private static Process server;
    private static String host;
    private static String fingerprint;
    private static byte[] library;

    @BeforeAll
    static void startServer() throws Exception {
        // The server is given this public key, so requests signed with keys/oci_pvt verify.
        ToolRun keys = ToolRun.run("-newRSAKeyPair", "-walletDir", tmp.resolve("keys").toString());
        assertEquals(0, keys.exitCode, keys.output);
        // Mirrors the download layout <lib root>/<platform dir>/libopc.so, so the URL the tool
        // builds from lib.url finds the file.
        Path lib = tmp.resolve("lib").resolve(platformDir()).resolve("libopc.so");
        // Random bytes, so the download test compares content that cannot match by chance.
        library = new byte[40000];
        new Random().nextBytes(library);
        Files.createDirectories(lib.getParent());
        Files.write(lib, library);
        // The port is passed as "0", and the real one is read back from the server's first output
        // line instead of being fixed.
        server = new ProcessBuilder(ToolRun.java(), "stubs/objectstorage/ObjectStorageServer.java",
            "0", tmp.resolve("keys/oci_pub").toString(), tmp.resolve("lib").toString())
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(server.getInputStream()));
        host = "http://127.0.0.1:" + r.readLine().substring("Port: ".length());
        fingerprint = r.readLine().substring("Fingerprint: ".length());
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @Test
    void installWritesTheWalletAndTheConfigFile() throws Exception {
        // Every proxy parameter is given, and -owner8 "My DB_1" is expected to become the alias
        // prefix "my-db-1".
        ToolRun r = install("-bucket", "inst", "-cOCID", "ocid1.compartment.c1",
            "-owner8", "My DB_1", "-proxyHost", "proxy.invalid", "-proxyPort", "3128",
            "-proxyID", "pu", "-proxyPass", "pp");
        assertEquals(0, r.exitCode, r.output);
        assertTrue(r.output.contains("credentials are valid."), r.output);
        assertTrue(r.output.contains("Backups would be sent to bucket inst."), r.output);
        String wallet = tmp.resolve("wallet").toFile().getCanonicalPath();
        // The expected config lines, in this order.
        assertEquals(List.of("OPC_HOST=" + host + "/n/backupns", "OPC_PROXY=proxy.invalid:3128",
            "OPC_WALLET='LOCATION=file:" + wallet + " CREDENTIAL_ALIAS=my-db-1_oci"
                + " PROXY_AUTH_ALIAS=my-db-1_http_proxy'",
            "OPC_CONTAINER=inst", "OPC_COMPARTMENT_ID=ocid1.compartment.c1", "OPC_AUTH_SCHEME=BMC"),
            config());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // The auto-login wallet is read as PKCS12 with the password "autologin".
        ks.load(new FileInputStream(new File(wallet, "cwallet.sso")), "autologin".toCharArray());
        String pvt = CreateWallet.getPEMFormatBody(
            Files.readString(tmp.resolve("keys/oci_pvt")));
        // The credential secret is the key ID tenancy/user/fingerprint, a NUL character, and the
        // private key's Base64 body.
        assertEquals(tenancy + "/ocid1.user.u1/" + fingerprint + "\0" + pvt,
            secret(ks, "my-db-1_oci"));
        // The proxy credential is the user name, a NUL and the password.
        assertEquals("pu\0pp", secret(ks, "my-db-1_http_proxy"));

        // A second install without extras rewrites the file: no proxy, container or compartment
        // lines, and the default alias prefix "alias".
        r = install();
        assertEquals(0, r.exitCode, r.output);
        assertEquals(List.of("OPC_HOST=" + host + "/n/backupns",
            "OPC_WALLET='LOCATION=file:" + wallet + " CREDENTIAL_ALIAS=alias_oci'",
            "OPC_AUTH_SCHEME=BMC"), config());
    }

    @Test
    void aBucketKeepsTheCompartmentItWasCreatedIn() throws Exception {
        // Creates bucket comp without -cOCID, so no compartment line is written.
        ToolRun r = install("-bucket", "comp");
        assertEquals(0, r.exitCode, r.output);
        assertFalse(String.join("\n", config()).contains("OPC_COMPARTMENT_ID"));
        // Naming the bucket's own compartment is accepted.
        r = install("-bucket", "comp", "-cOCID", tenancy);
        assertEquals(0, r.exitCode, r.output);
        assertTrue(config().contains("OPC_CONTAINER=comp"));
        // A different compartment is refused with status 1.
        r = install("-bucket", "comp", "-cOCID", "ocid1.compartment.c9");
        assertEquals(1, r.exitCode, r.output);
        assertTrue(r.output.contains("  Error: The value of -cOCID option ocid1.compartment.c9 and"
            + " the compartment ID " + tenancy + " of the bucket comp do not match."), r.output);
    }

    @Test
    void archivalSetsTheLifecyclePolicy() throws Exception {
        ToolRun r = install("-bucket", "arch", "-enableArchiving", "true",
            "-archiveAfterBackup", "4 days", "-retainAfterRestore", "24 hours");
        assertEquals(0, r.exitCode, r.output);
        // The config file stores the time unit in upper case.
        assertTrue(config().contains("retainAfterRestore=\"24 HOURS\""), r.output);
        r = install("-bucket", "arch", "-displayBucketAttrs");
        // -displayBucketAttrs prints the policy at the end of the output.
        assertTrue(r.output.endsWith("enableArchiving=true\narchiveAfterBackup=4 DAYS\n"), r.output);
    }

    @Test
    void badArchivalValuesAreRefusedBeforeTheBucketIsCreated() throws Exception {
        // Each row holds the option, its bad value and a fragment of the expected message.
        String[][] cases = {
            { "-enableArchiving", "yes", "must be either TRUE/true OR FALSE/false" },
            { "-archiveAfterBackup", "4days", "archival time in [timeAmount timeUnit] format" },
            { "-archiveAfterBackup", "x days", "timeAmount [days, years] must be a non zero" },
            { "-archiveAfterBackup", "4 weeks", "timeUnit for archival must be" },
            { "-retainAfterRestore", "24 minutes", "timeUnit for retention must be" },
            { "-retainAfterRestore", "300 hours", "must be set between 1 to 240" } };
        for(String[] c : cases) {
            List<String> args = new ArrayList<>(List.of("-bucket", "refused", c[0], c[1]));
            // The archival time options are tried with archiving turned on.
            if(!c[0].equals("-enableArchiving")) {
                args.addAll(List.of("-enableArchiving", "true"));
            }
            ToolRun r = install(args.toArray(new String[0]));
            assertEquals(1, r.exitCode, r.output);
            assertTrue(r.output.contains("Error: ") && r.output.contains(c[2]), r.output);
        }
        // Had any of them created the bucket, it would be in the tenancy, not in c9.
        ToolRun r = install("-bucket", "refused", "-cOCID", "ocid1.compartment.c9");
        // Success with compartment c9 shows that the bucket did not exist yet.
        assertEquals(0, r.exitCode, r.output);
    }

    @Test
    void immutableBucketsGoToTheConfigFile() throws Exception {
        // Both buckets must exist before the immutable setup refers to them.
        assertEquals(0, install("-bucket", "imm").exitCode);
        assertEquals(0, install("-bucket", "meta").exitCode);
        ToolRun r = install("-immutable-bucket", "imm", "-temp-metadata-bucket", "meta");
        assertEquals(0, r.exitCode, r.output);
        List<String> config = config();
        assertTrue(config.containsAll(List.of("OPC_CONTAINER=imm", "OPC_TEMP_CONTAINER=meta")));
        // Only the immutable bucket is written as OPC_CONTAINER.
        assertEquals(1, config.stream().filter(l -> l.startsWith("OPC_CONTAINER=")).count());
    }

    @Test
    void immutableBucketRules() throws Exception {
        String[][] cases = {
            { "-immutable-bucket", "imm", "-bucket", "b",
                "Both -bucket and -immutable-bucket should not be specified" },
            { "-immutable-bucket", "imm", "-cOCID", tenancy,
                "  Error: Parameter -temp-metadata-bucket is required." },
            { "-immutable-bucket", "absent", "-temp-metadata-bucket", "meta",
                "Error: Immutable bucket absent does not exist." },
            { "-immutable-bucket", "comp2", "-temp-metadata-bucket", "absent",
                "Error: Temp metadata bucket absent does not exist." } };
        // comp2 exists, so the last case fails on the metadata bucket alone.
        assertEquals(0, install("-bucket", "comp2").exitCode);
        for(String[] c : cases) {
            // The first four entries are the arguments; the fifth is the expected message.
            ToolRun r = install(Arrays.copyOf(c, 4));
            assertEquals(1, r.exitCode, r.output);
            assertTrue(r.output.contains(c[4]), r.output);
        }
    }

    @Test
    void displayBucketAttrsPrintsThePolicyAndStops() throws Exception {
        assertEquals(0, install("-bucket", "disp").exitCode);
        // Its own config file, so the check that nothing is written is not affected by earlier
        // installs.
        Path configFile = tmp.resolve("disp.ora");
        ToolRun r = ToolRun.run(withServer(List.of("-configFile", configFile.toString(),
            "-bucket", "disp", "-displayBucketAttrs")));
        assertEquals(0, r.exitCode, r.output);
        // The bucket exists but has no archival policy yet.
        assertTrue(r.output.endsWith(
            "Bucket disp does not exist, or it does not have archival enabled\n"), r.output);
        assertFalse(Files.exists(configFile));
        // Setting archiving to false explicitly creates a policy that can then be displayed.
        assertEquals(0, install("-bucket", "disp", "-enableArchiving", "false").exitCode);
        r = install("-bucket", "disp", "-displayBucketAttrs");
        assertTrue(r.output.endsWith("enableArchiving=false\narchiveAfterBackup=0 DAYS\n"), r.output);
    }

    @Test
    void installDownloadsTheLibrary() throws Exception {
        Path libDir = tmp.resolve("libdir");
        // install sets lib.url to the server's /lib, where startServer put the file.
        ToolRun r = install("-libDir", libDir.toString());
        assertEquals(0, r.exitCode, r.output);
        assertArrayEquals(library, Files.readAllBytes(libDir.resolve("libopc.so")));

        // The JVM option points lib.url at an empty path, so the download fails with 404 and
        // status 1.
        r = ToolRun.run(List.of("-Dlib.url=" + host + "/lib/missing"),
            withServer(List.of("-configFile", tmp.resolve("lib.ora").toString(),
                "-libDir", libDir.toString())));
        assertEquals(1, r.exitCode, r.output);
        assertTrue(r.output.contains("  Error: Could not download " + host + "/lib/missing/"
            + platformDir() + "/libopc.so: 404"), r.output);
    }

    @Test
    void aWrongFingerprintOrKeyCannotAuthenticate() throws Exception {
        // A fresh key that the server's public key cannot verify.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        Path otherKey = tmp.resolve("other_pvt");
        Files.writeString(otherKey, CreateWallet.writePEMFormat(
            gen.generateKeyPair().getPrivate().getEncoded(), "PRIVATE KEY"));
        for(String[] args : new String[][] {
                { "-pubFingerPrint", fingerprint.replace(':', '-') },
                { "-pvtKeyFile", otherKey.toString() } }) {
            List<String> all = new ArrayList<>(List.of(withServer(List.of())));
            // Replaces the value that follows the parameter name in the default arguments.
            all.set(all.indexOf(args[0]) + 1, args[1]);
            ToolRun r = ToolRun.run(all.toArray(new String[0]));
            assertEquals(1, r.exitCode, r.output);
            assertTrue(r.output.startsWith("  Error: Could not authenticate to"), r.output);
            assertTrue(r.output.contains("401"), r.output);
        }
    }

    /** The install command, with extra parameters, against the server. */
    private static ToolRun install(String... extra) throws Exception {
        // The config file lies inside the wallet directory that withServer names.
        List<String> args = new ArrayList<>(List.of("-configFile",
            tmp.resolve("wallet/opc.ora").toString()));
        args.addAll(List.of(extra));
        // Sets the library URL and then passes the server credentials followed by the extras.
        return ToolRun.run(List.of("-Dlib.url=" + host + "/lib"), withServer(args));
    }

    private static String[] withServer(List<String> extra) {
        // The extras come after these, and a repeated name overwrites the earlier value during
        // parsing.
        List<String> args = new ArrayList<>(List.of("-host", host, "-tOCID", tenancy,
            "-uOCID", "ocid1.user.u1", "-pubFingerPrint", fingerprint,
            "-pvtKeyFile", tmp.resolve("keys/oci_pvt").toString(),
            "-walletDir", tmp.resolve("wallet").toString()));
        args.addAll(extra);
        return args.toArray(new String[0]);
    }

    private static List<String> config() throws Exception {
        return Files.readAllLines(tmp.resolve("wallet/opc.ora"));
    }

    private static String secret(KeyStore ks, String alias) throws Exception {
        // The credentials are stored as secret-key entries and read with the auto-login password.
        KeyStore.SecretKeyEntry e = (KeyStore.SecretKeyEntry) ks.getEntry(alias,
            new KeyStore.PasswordProtection("autologin".toCharArray()));
        return new String(e.getSecretKey().getEncoded());
    }

    private static String platformDir() {
        // Built the way downloadLibrary names the platform directory, for example "linux64".
        return Platforms.getPlatform().name().substring("PLATFORM_".length()).toLowerCase();
    }
}
