package oracle.backup.util;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.ssl.X509TrustManager;

import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

public class CreateWallet {

    private static final Logger lg = Logger.getLogger(CreateWallet.class.getName());
    private File walletDir = null;

    /** The Base64 body of PEM text, without the BEGIN and END lines and line breaks. */
    public static String getPEMFormatBody(String pem) {
        return pem.replaceAll("-----(BEGIN|END) [^-]*-----", "").replaceAll("\\s", "");
    }

    public static String writePEMFormat(byte[] der, String label) {
        String body = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der);
        return String.format("-----BEGIN %s-----\n%s\n-----END %s-----\n",
            label, body, label);
    }

    /**
     * A new auto-login wallet for -walletdir, which is created when missing, holding the
     * issuers that the trust manager accepts as trusted certificates.
     */
    public OracleWallet createWallet(Properties p, X509TrustManager tm)
            throws IOException, OracleSecretStoreException {
        walletDir = new File(p.getProperty("-walletdir")).getCanonicalFile();
        if(!walletDir.exists() && !walletDir.mkdirs()) {
            throw new IOException(String.format("Cannot create directory %s.", walletDir));
        }
        OracleWallet w = new OracleWallet();
        X509Certificate[] certs = tm.getAcceptedIssuers();
        for(int i = 0; i < certs.length; i++) {
            w.addTrustedCert("trusted_cert_" + i, certs[i]);
        }
        lg.fine(String.format("Wallet for %s holds %d trusted certificates",
            walletDir, certs.length));
        return w;
    }

    /** Stores the credential under alias and saves the wallet into the wallet directory. */
    public void createCert(OracleWallet w, String alias, String user, String secret)
            throws OracleSecretStoreException {
        w.setCredential(alias, user, Objects.toString(secret, ""));
        w.saveSSO(walletDir);
        lg.fine(String.format("Credential %s saved in %s", alias, walletDir));
    }
}
