/*
 * Stand-in for the wallet of the vendor's PKI library, which cannot be had here. The
 * auto-login wallet is the file cwallet.sso, a PKCS#12 key store written with
 * java.security.KeyStore under the fixed password "autologin". Each credential is a secret
 * key entry under its alias whose bytes are the user, a NUL character and the secret, in
 * UTF-8; each trusted certificate is a certificate entry.
 */
package oracle.security.pki;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.crypto.spec.SecretKeySpec;

public class OracleWallet {

    private static final char[] password = "autologin".toCharArray();
    private final KeyStore store;

    public OracleWallet() throws OracleSecretStoreException {
        try {
            store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
        } catch (GeneralSecurityException | IOException ex) {
            throw new OracleSecretStoreException(ex);
        }
    }

    public void addTrustedCert(String alias, X509Certificate cert)
            throws OracleSecretStoreException {
        try {
            store.setCertificateEntry(alias, cert);
        } catch (GeneralSecurityException ex) {
            throw new OracleSecretStoreException(ex);
        }
    }

    public void setCredential(String alias, String user, String secret)
            throws OracleSecretStoreException {
        byte[] value = (user + "\0" + secret).getBytes(StandardCharsets.UTF_8);
        try {
            store.setEntry(alias,
                new KeyStore.SecretKeyEntry(new SecretKeySpec(value, "HmacSHA256")),
                new KeyStore.PasswordProtection(password));
        } catch (GeneralSecurityException ex) {
            throw new OracleSecretStoreException(ex);
        }
    }

    /** Writes the wallet as cwallet.sso into dir, replacing any earlier one. */
    public void saveSSO(File dir) throws OracleSecretStoreException {
        try (OutputStream out = new FileOutputStream(new File(dir, "cwallet.sso"))) {
            store.store(out, password);
        } catch (GeneralSecurityException | IOException ex) {
            throw new OracleSecretStoreException(ex);
        }
    }
}
