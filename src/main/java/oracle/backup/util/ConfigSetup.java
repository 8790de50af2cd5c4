/*
 * Parses an install tool's command line into properties keyed by lower-case parameter name,
 * applies the proxy settings to the whole JVM, and downloads a platform library. A subclass
 * registers its extra flags and options with setFlagArgs and setValueArgs, and its library type
 * with setLibType, before initConfig runs. It also supplies usage(), whose text usage(String[])
 * expands with the common parameter blocks. initConfig must run before getWalletPath and
 * downloadLibrary, because both read from the same properties. getTrustManager builds one trust
 * manager, caches it, and the download reuses it.
 */
package oracle.backup.util;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The base of an install tool: parameter parsing, usage, the proxy, the trust manager and the
 * library download. Parameter names match whatever their case and are kept in lower case.
 */
public abstract class ConfigSetup {

    private static final Logger lg = Logger.getLogger(ConfigSetup.class.getName());
    // Where the libraries are downloaded from; the system property lib.url replaces it.
    private static final String libDownloadURL = "https://download.invalid/lib";
    /**
     * Printed in place of the marker line COMMON_PARAMETER_SHORT by usage(String[]); each entry
     * starts with a tab.
     */
    private static final String[] commonShort = {
        "	-walletDir:      Directory to store the wallet (required)",
        "	-configFile:     File name of the initialization file",
        "	-libDir:         Directory to download the library into",
        "	-proxyHost:      HTTP proxy host name",
        "	-proxyPort:      HTTP proxy port",
        "	-proxyID:        HTTP proxy user name",
        "	-proxyPass:      HTTP proxy password",
        "	-owner8:         Prefix of the credential aliases in the wallet"
    };
    /**
     * Printed in place of COMMON_PARAMETER_LONG; the empty strings give a blank line between
     * parameters.
     */
    private static final String[] commonLong = {
        "-walletDir:      Directory in which the wallet holding the credentials",
        "                 is stored. The directory is created if it does not",
        "                 exist. This parameter is required.","",
        "-configFile:     File name of the initialization file that is written",
        "                 for the library.","",
        "-libDir:         Directory into which the library for this platform",
        "                 is downloaded. If the parameter is not specified,",
        "                 the library is not downloaded.","",
        "-proxyHost:      HTTP proxy host name, if a proxy is needed to reach",
        "                 the service.","",
        "-proxyPort:      HTTP proxy port. The default value is 80.","",
        "-proxyID:        User name for the HTTP proxy, if it requires",
        "                 authentication. It is stored in the wallet.","",
        "-proxyPass:      Password for the HTTP proxy user.","",
        "-owner8:         Prefix of the credential aliases in the wallet.",
        "                 The default value is alias."
    };

    private final String description;
    /**
     * downloadLibrary exits with status 1 unless the detected platform is in this array.
     */
    private final Platforms.Platform[] supportedPlatforms;
    /**
     * Lower-case names that take no value; empty until a subclass calls setFlagArgs.
     */
    private final ArrayList<String> flagArgs = new ArrayList<String>();
    /**
     * Holds the eight common options in lower case, so they need no registration; subclasses
     * append theirs through setValueArgs.
     */
    private final ArrayList<String> valueArgs = new ArrayList<String>(Arrays.asList(
        "-walletdir", "-configfile", "-libdir", "-proxyhost", "-proxyport",
        "-proxyid", "-proxypass", "-owner8"));
    /**
     * Keys are the lower-case names with their leading dash, values keep the case they were typed
     * in; getProperties hands out this same object.
     */
    private final Properties props = new Properties();
    /**
     * downloadLibrary builds the file name from this, so setLibType has to be called before it.
     */
    private String libType = null;
    /**
     * Filled lazily by getTrustManager and then reused.
     */
    private X509TrustManager trustManager = null;

    /** shortName is the tool's short name; nothing here depends on it. */
    public ConfigSetup(String description, String shortName,
            Platforms.Platform[] supportedPlatforms) {
        this.description = description;
        this.supportedPlatforms = supportedPlatforms;
    }

    /** Flags, which take no value. */
    protected void setFlagArgs(ArrayList<String> args) {
        // Stored in lower case so that initConfig, which lowers each argument, matches names in
        // any case.
        args.forEach(a -> flagArgs.add(a.toLowerCase()));
    }

    /** Options, which take the next argument as their value. */
    protected void setValueArgs(ArrayList<String> args) {
        args.forEach(a -> valueArgs.add(a.toLowerCase()));
    }

    protected void setLibType(String libType) {
        this.libType = libType;
    }

    /**
     * Called by initConfig and checkParameters after they print an error line.
     */
    public abstract void usage();

    /** Prints the lines with the common parameters filled in, then exits with status 1. */
    protected void usage(String[] lines) {
        for(String line : lines) {
            // A line equal to one of the two markers is replaced by its whole block. Any other
            // line is printed alone. For example, {"Usage: ...", "COMMON_PARAMETER_SHORT"} prints
            // the usage line and then eight tab-indented lines.
            String[] out = line.equals("COMMON_PARAMETER_SHORT") ? commonShort :
                line.equals("COMMON_PARAMETER_LONG") ? commonLong : new String[] { line };
            for(String l : out) {
                System.out.println(l);
            }
        }
        System.exit(1);
    }

    public String getDescription() {
        return description;
    }

    public Properties getProperties() {
        return props;
    }

    /**
     * Scans left to right and overwrites earlier values when a name repeats. Flags are tested
     * before options, so a name in both lists acts as a flag. A value is never checked against the
     * known names: "-walletDir -libDir" stores "-libDir" as the wallet directory.
     */
    public void initConfig(String[] args) {
        if(args.length == 0) {
            System.out.println("  Error: No parameters specified.");
            usage();
        }
        for(int i = 0; i < args.length; i++) {
            String name = args[i].toLowerCase();
            // A flag's presence is recorded as the string "true".
            if(flagArgs.contains(name)) {
                props.setProperty(name, "true");
            } else if(!valueArgs.contains(name)) {
                System.out.println(
                    String.format("  Error: Unknown parameter %s.", args[i]));
                usage();
            } else if(i + 1 == args.length) {
                System.out.println(
                    String.format("  Error: Parameter %s requires a value.", args[i]));
                usage();
            } else {
                // The pre-increment consumes the value, so it is not parsed as a parameter name
                // next; for example, "-EnableArchiving TRUE" stores "TRUE" under
                // "-enablearchiving".
                props.setProperty(name, args[++i]);
            }
        }
        // Only -walletdir is required here; subclasses call checkParameters for their own required
        // names.
        checkParameters(props, new ArrayList<String>(Arrays.asList("-walletdir")));
        String proxyHost = props.getProperty("-proxyhost");
        if(proxyHost != null) {
            // Port 80 when only the host is given; the value is not checked to be a number.
            String proxyPort = props.getProperty("-proxyport", "80");
            // Both schemes are set so HTTPS downloads also go through the proxy; these are
            // JVM-wide system properties.
            for(String scheme : Arrays.asList("http", "https")) {
                System.setProperty(scheme + ".proxyHost", proxyHost);
                System.setProperty(scheme + ".proxyPort", proxyPort);
            }
            lg.fine(String.format("Proxy %s:%s", proxyHost, proxyPort));
        }
        String proxyID = props.getProperty("-proxyid");
        // Proxy credentials are ignored unless a proxy host was given too.
        if(proxyHost != null && proxyID != null) {
            // A missing -proxypass becomes an empty password.
            char[] proxyPass = props.getProperty("-proxypass", "").toCharArray();
            // The JDK turns off Basic authentication to proxies unless these are emptied.
            System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
            System.setProperty("jdk.http.auth.proxying.disabledSchemes", "");
            // The default Authenticator is JVM-wide; it answers only proxy challenges and returns
            // null to servers, so the proxy credentials never go to a server.
            Authenticator.setDefault(new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return getRequestorType() == RequestorType.PROXY ?
                        new PasswordAuthentication(proxyID, proxyPass) : null;
                }
            });
        }
    }

    /** Names each parameter of names that p lacks, then shows the usage. */
    public void checkParameters(Properties p, ArrayList<String> names) {
        // Every missing name is reported before usage() is called, in the order of names, so one
        // run lists them all.
        boolean missing = false;
        for(String name : names) {
            if(p.getProperty(name) == null) {
                System.out.println(
                    String.format("  Error: Parameter %s is required.", name));
                missing = true;
            }
        }
        if(missing) {
            usage();
        }
    }

    /** The JVM's default trust manager, so the javax.net.ssl.trustStore settings apply. */
    public X509TrustManager getTrustManager() {
        // Built on the first call only; later calls return the cached instance.
        if(trustManager == null) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                // The first X509TrustManager is taken; if the factory offers none, the field stays
                // null, null is returned and the next call tries again.
                for(TrustManager tm : tmf.getTrustManagers()) {
                    if(tm instanceof X509TrustManager) {
                        trustManager = (X509TrustManager) tm;
                        break;
                    }
                }
            } catch (GeneralSecurityException ex) {
                throw new RuntimeException(ex);
            }
        }
        return trustManager;
    }

    public String getWalletPath() {
        try {
            // The canonical path makes a relative directory absolute; for example, "w" resolves
            // under the working directory.
            return new File(props.getProperty("-walletdir")).getCanonicalPath();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Downloads the library for this platform into -libdir, when it is given, from
     * <download location>/<platform>/<file>, where platform is the constant's name without
     * PLATFORM_, in lower case.
     */
    public void downloadLibrary() throws IOException {
        String libDir = props.getProperty("-libdir");
        if(libDir == null) {
            return;
        }
        Platforms.Platform platform = Platforms.getPlatform();
        // An unrecognised platform (null) and one this tool does not list are both fatal.
        if(platform == null || !Arrays.asList(supportedPlatforms).contains(platform)) {
            System.out.println(String.format("  Error: Platform %s %s is not supported.",
                System.getProperty("os.name"), System.getProperty("os.arch")));
            System.exit(1);
        }
        // With libType "opc" this gives "libopc.so" on Linux and "oraopc.dll" on 64-bit Windows.
        String fileName = (platform == Platforms.Platform.PLATFORM_WINDOWS64) ?
            "ora" + libType + ".dll" : "lib" + libType + ".so";
        File dir = new File(libDir);
        // Parent directories are created as well.
        if(!dir.exists() && !dir.mkdirs()) {
            throw new RuntimeException(
                String.format("Cannot create directory %s.", dir.getCanonicalPath()));
        }
        // For example, with -Dlib.url=H/lib on PLATFORM_LINUX64 the URL is
        // H/lib/linux64/libopc.so.
        String url = String.format("%s/%s/%s", System.getProperty("lib.url", libDownloadURL),
            platform.name().substring("PLATFORM_".length()).toLowerCase(), fileName);
        lg.fine(String.format("Downloading %s", url));
        File file = new File(dir, fileName);
        FileDownload fd = new FileDownload(url, FileDownload.ReqMethod.GET, getTrustManager());
        // The file is written only for a 200 answer, which the check below relies on.
        fd.getHttpResponseFile(file);
        // Any status other than 200 ends the process with status 1, including other 2xx codes.
        if(fd.getHttpResponseCode() != HttpURLConnection.HTTP_OK) {
            System.out.println(String.format("  Error: Could not download %s: %d %s.",
                url, fd.getHttpResponseCode(), fd.getHttpResponseMessage()));
            System.exit(1);
        }
        System.out.println(String.format("Downloaded library %s.", file.getCanonicalPath()));
    }
}
