/*
 * Checks the install tool's command-line behaviour: usage output, exit codes, parameter parsing,
 * and the RSA key pair that -newRSAKeyPair writes. Cases that end the process run in a child JVM
 * through ToolRun. A valid command line is parsed in process by BmcConfig.
 */
package oracle.backup.opc.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.backup.util.CreateWallet;

class BmcConfigTest {

    @TempDir
    Path tmp;

    @Test
    void usageIsPrintedWithTheCommonParametersAndExitsOne() throws Exception {
        // An empty command line and an unknown name both lead to usage; the second case includes a
        // valid -walletDir, so only -bogus causes the failure.
        for(String[] args : new String[][] { {}, { "-walletDir", "w", "-bogus" } }) {
            ToolRun r = ToolRun.run(args);
            assertEquals(1, r.exitCode, r.output);
            assertTrue(r.output.contains("Usage: java -jar oci_install.jar"), r.output);
            assertTrue(r.output.contains("\t-walletDir:"), r.output);
            assertTrue(r.output.contains("-proxyPort:      HTTP proxy port."), r.output);
            // The marker lines must be replaced, never printed.
            assertFalse(r.output.contains("COMMON_PARAMETER"), r.output);
        }
        // The error line comes before the usage text.
        assertTrue(ToolRun.run("-bogus").output.startsWith("  Error: Unknown parameter -bogus."));
    }

    @Test
    void newRSAKeyPairWritesAMatchingPair() throws Exception {
        File dir = tmp.resolve("wallet").toFile();
        ToolRun r = ToolRun.run("-newRSAKeyPair", "-walletDir", dir.getPath());
        assertEquals(0, r.exitCode, r.output);
        assertTrue(r.output.contains("PRIVATE KEY --> " + new File(dir, "oci_pvt").getCanonicalPath()));
        KeyFactory kf = KeyFactory.getInstance("RSA");
        RSAPrivateCrtKey pvt = (RSAPrivateCrtKey) kf.generatePrivate(
            new PKCS8EncodedKeySpec(pemBody(new File(dir, "oci_pvt"))));
        RSAPublicKey pub = (RSAPublicKey) kf.generatePublic(
            new X509EncodedKeySpec(pemBody(new File(dir, "oci_pub"))));
        assertEquals(2048, pub.getModulus().bitLength());
        // An equal modulus and public exponent show that both files belong to one pair.
        assertEquals(pub.getModulus(), pvt.getModulus());
        assertEquals(pub.getPublicExponent(), pvt.getPublicExponent());
        // Only the owner may read and write the private key.
        assertEquals("rw-------", PosixFilePermissions.toString(
            Files.getPosixFilePermissions(new File(dir, "oci_pvt").toPath())));
    }

    @Test
    void parameterRules() throws Exception {
        BmcConfig bmc = new BmcConfig();
        // Mixed-case names must match; these arguments are valid, so initConfig returns instead of
        // exiting.
        bmc.initConfig(new String[] { "-WALLETDIR", "w", "-displayBucketAttrs",
            "-EnableArchiving", "TRUE" });
        Properties p = bmc.getProperties();
        assertEquals("w", p.getProperty("-walletdir"));
        assertTrue(p.getProperty("-displaybucketattrs") != null);
        // The stored value keeps its case.
        assertEquals("TRUE", p.getProperty("-enablearchiving"));

        ToolRun r = ToolRun.run("-walletDir", "w", "-host");
        assertEquals(1, r.exitCode);
        assertTrue(r.output.startsWith("  Error: Parameter -host requires a value."), r.output);
        // The flag alone lacks the required -walletdir.
        r = ToolRun.run("-newRSAKeyPair");
        assertEquals(1, r.exitCode);
        assertTrue(r.output.startsWith("  Error: Parameter -walletdir is required."), r.output);
        r = ToolRun.run("-walletDir", "w", "-host", "h", "-tOCID", "t");
        assertEquals(1, r.exitCode);
        // All missing names are listed before the usage text.
        assertTrue(r.output.startsWith("  Error: Parameter -uocid is required.\n"
            + "  Error: Parameter -pubfingerprint is required.\n"
            + "  Error: Parameter -pvtkeyfile is required.\nUsage:"), r.output);
    }

    private static byte[] pemBody(File f) throws Exception {
        return Base64.getDecoder().decode(
            CreateWallet.getPEMFormatBody(Files.readString(f.toPath())));
    }
}
