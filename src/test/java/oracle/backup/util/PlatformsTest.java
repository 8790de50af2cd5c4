/*
 * Checks that Platforms.getPlatform chooses its platform from the os.name and os.arch system
 * properties. It sets each pair in turn and compares the name of the enum constant it gets back,
 * or null where no platform fits, then puts back the JVM's own values.
 */
package oracle.backup.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PlatformsTest {

    @Test
    void platformFollowsOsNameAndArch() {
        String os = System.getProperty("os.name");
        String arch = System.getProperty("os.arch");
        try {
            String[][] cases = {
                { "Linux", "x86_64", "PLATFORM_LINUX64" },
                { "Linux", "aarch64", "PLATFORM_AARCH64" },
                { "Windows Server 2019", "amd64", "PLATFORM_WINDOWS64" },
                { "SunOS", "sparcv9", "PLATFORM_SOLARIS_SPARC64" },
                { "SunOS", "amd64", "PLATFORM_SOLARIS_X64" },
                { "Linux", "ppc64le", null },
                { "Mac OS X", "aarch64", null } };
            for(String[] c : cases) {
                System.setProperty("os.name", c[0]);
                System.setProperty("os.arch", c[1]);
                Platforms.Platform p = Platforms.getPlatform();
                // The message names the os and arch pair, so a failure shows which case broke.
                assertEquals(c[2], p == null ? null : p.name(), c[0] + " " + c[1]);
            }
        } finally {
            // Restoring in finally stops a failed case from leaving fake values for later tests in
            // the same JVM.
            System.setProperty("os.name", os);
            System.setProperty("os.arch", arch);
        }
    }
}
