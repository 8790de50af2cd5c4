/*
 * Stand-in for the secret store exception of the vendor's PKI library, which cannot be had
 * here: a wallet that could not be built or saved.
 */
package oracle.security.pki;

public class OracleSecretStoreException extends Exception {

    public OracleSecretStoreException(Throwable cause) {
        super(cause);
    }
}
