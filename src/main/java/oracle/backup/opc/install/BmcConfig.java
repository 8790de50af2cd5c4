/*
 * Installs the credentials and settings a backup library needs to reach OCI Object Storage. It
 * reads the options into a Properties object, validates the API signing options and proves them
 * with a signed GET on the namespace endpoint. It can then check or create the target bucket, and
 * optionally apply an archive lifecycle rule. Last, it stores the signing key in an Oracle wallet
 * and writes a config file that names the endpoint, the wallet aliases, the container and the
 * compartment. setBmcParams must run first because it fills bmcKeyId and privateKey, which sign
 * every request. testConnection must follow, because it fills bmcEndpoint, the prefix of every
 * bucket URL.
 */
package oracle.backup.opc.install;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

import oracle.backup.util.ConfigSetup;
import oracle.backup.util.CreateWallet;
import oracle.backup.util.FileDownload;
import oracle.backup.util.Platforms;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

/**
 * Installer for the OCI backup library, built on ConfigSetup, which supplies option parsing, the
 * wallet path, the trust manager and the library download. Many validation failures print a
 * message and call System.exit, so later steps never run after a bad option.
 */
public class BmcConfig extends ConfigSetup {

    /**
     * Frame 1 of the stack trace taken during static initialisation is this class's initializer,
     * so the logger is named after this class.
     */
    private static final Logger lg = 
        Logger.getLogger(
                Thread.currentThread().getStackTrace()[1].getClassName());
    /**
     * Platforms handed to the base class in the constructor.
     */
    private static final Platforms.Platform[] supportedPlatforms =
        { Platforms.Platform.PLATFORM_LINUX64, 
          Platforms.Platform.PLATFORM_WINDOWS64,
          Platforms.Platform.PLATFORM_SOLARIS_SPARC64,
          Platforms.Platform.PLATFORM_SOLARIS_X64,
          Platforms.Platform.PLATFORM_ZLINUX64,
          Platforms.Platform.PLATFORM_HPUXIA64,
          Platforms.Platform.PLATFORM_AIXPPC64,
          Platforms.Platform.PLATFORM_AARCH64};
    
    /**
     * Appended to owner8 to form wallet aliases: with the default owner8 "alias" they become
     * "alias_oci" and "alias_http_proxy". The same strings go into OPC_WALLET in the config file,
     * so the wallet and the file agree.
     */
    private static final String bmcCredSuffix = "_oci";
    private static final String httpCredSuffix = "_http_proxy";
    /**
     * Set to host + "/n/" + namespace only when testConnection succeeds; every bucket URL is built
     * on it, so it is null before then.
     */
    private String bmcEndpoint = null;
    /**
     * Key ID of the form tenancy/user/fingerprint (tenancy "T", user "U", fingerprint "F" give
     * "T/U/F"); it signs each request and is stored in the wallet with privateKey.
     */
    private String bmcKeyId = null;
    /**
     * PEM body of the key read from -pvtkeyfile, used both for signing and as the wallet secret.
     */
    private String privateKey = null;
    private String tOCID = null;
    /**
     * Compartment for the bucket. setBucket assigns it on every path that does not exit, and
     * createConfigFile compares it with tOCID.
     */
    private String cOCID = null;
    /**
     * Prefix for the wallet aliases, filled by setOwner8 before createWallet and createConfigFile
     * use it.
     */
    private String owner8 = null;
    private boolean enableArchive = false;
    private boolean dbg_flag = false;
    private String archiveAfterBackup = null;
    private String retainAfterRestore = null;
    /**
     * Two-element arrays {amount, unit} returned by getTimePeriodDetails; they stay null unless
     * the matching option was given with -enableArchiving.
     */
    private String[] timePeriodToRetain = null;
    private String[] timePeriodToArchive = null;
    
    public BmcConfig() {
        
       // Passes the product description, the "opc" short name and the supported platform list to
       // the base class.
       super("Oracle Database Cloud Backup Module", "opc", supportedPlatforms);
        
        // Flags are read later as present or absent through Properties lookups in lower case, for
        // example "-newrsakeypair".
        setFlagArgs(new ArrayList<String>(Arrays.asList(
                "-newrsakeypair", "-trace", "-displayBucketAttrs")));
        
        // Options that take a value. The code reads them with lower-case keys, so "-pvtKeyFile" in
        // the help text is read as "-pvtkeyfile".
        setValueArgs(new ArrayList<String>(Arrays.asList("-pvtkeyfile",
            "-pubfingerprint", "-host", "-cocid", "-tocid", 
            "-uocid", "-bucket","-immutable-bucket", "-temp-metadata-bucket",
            "-enableArchiving", "-archiveAfterBackup", "-retainAfterRestore")));
        
        setLibType("opc");
    }
    
    /**
     * Prints the help text: a short option list, then the long description of each option.
     */
    public void usage() {
        
        String [] usage_messages = {
            "Usage: java -jar oci_install.jar",
            "	-host;           OCI host name",
            "	-pvtKeyFile:     OCI API private key file name",
            "	-pubFingerPrint: OCI API public key finger print",
            "	-tOCID:          OCI tenancy OCID",
            "	-uOCID:          OCI user OCID",
            "	-bucket:         OCI bucket to store backups",
            "	-immutable-bucket",
            "	                 OCI Immutable bucket to store immutable backups",
            "	-temp-metadata-bucket",
            "	                 OCI non immutable bucket to store temporary",
            "	                 files for immutable backups",
            "	-cOCID:          OCI resource compartment ID",
            "	-newRSAKeyPair:  Set up new RSA key pair for authentication",
            "	-enableArchiving: Enable archival.",
            "	-archiveAfterBackup: ",
            "	                 The timeline after which to archive ",
            "	                 backups.",
            "	-retainAfterRestore : ",
            "	                 The number of hours after which ",
            "	                 object is retained in standard storage ",
            "	                 before it is sent back to archival, post the ",
            "	                 restore.",
            "	-displayBucketAttrs : ",
            "	                 Display bucket properties",
            "	-trace :         Enable Tracing",
            "COMMON_PARAMETER_SHORT","",
                    
            getDescription() + " Install Tool.","",
            "This utility installs the credentials and software that are",
            "required to use the Oracle Cloud Infrastructure (OCI) Backup",
            "Service library.","",
            "The following parameters can be specified:","",
            "-host:           Host name for the OCI account.","",
            "-pvtKeyFile:     Private key used to sign OCI API requests.",
            "                 The key file must be in PEM format.","",
            "Note that your private key used for OCI API request authentication",
            "is never transmitted outside of the computer where the install",
            "utility is running.","",
            "-pubFingerPrint: Finger print of the public key paired with the",
            "                 specified private key. The finger print tells OCI",
            "                 which private and public key pair is used to",
            "                 authenticate OCI API requests.","",
            "-tOCID:          The tenancy OCID for the OCI account.","",
            "-uOCID:          The user OCID for the OCI account.","",
            "-bucket:         The name of the bucket where the backup will go.","",
            "Note that the install tool will create the specified bucket if it",
            "does not exist. If the parameter is not specified, RMAN interface",
            "library will automatically create a bucket to store backups.","",
            "-immutable-bucket",
            "                 The name of the bucket with retention rules set.",
            "                 Used to store immutable backups.","",
            "-temp-metadata-bucket",
            "                 The name of the bucket where temporary metadata",
            "                 files are stored for immutable backups. This should",
            "                 be a non immutable bucket.","",
            "Note that for immutable backups, both -immutable-bucket and",
            "-temp-metadata-bucket should be specified and should exist.","-bucket should not be specified.","",
            "-cOCID:          The resource comparment ID for the OCI account.",
            "                 The default value is the tenancy OCID if not",
            "                 specified.","",
             "-newRSAKeyPair:  Set up a new pair of public and private RSA keys",
            "                 for authentication. If specified, the install tool",
            "                 will generate a random RSA private and public key",
            "                 pair of 2048 bits and outputs them in the",
            "                 specified Oracle Wallet directory.","",
             "-enableArchiving:  Enable archival. If specified the value should",
            "                 be either TRUE/true OR FALSE/false. By default the ",
            "                 archival is disabled.","",
            "-archiveAfterBackup: The timeline after which backups from a",
            "                 container would be archived.",
            "                 This parameter is only effective when the",
            "                 enableArchiving parameter is specified. This should",
            "                 be specified as [timeAmount timeUnit] such as ",
            "                 \"4 days\", \"52 years\". By default this value",
            "                 will be set to 0 days.","",
            "-retainAfterRestore: The number of hours after which backups",
            "                 from a container would be sent back to archival",
            "                 storage once it is restored on to standard storage.",
            "                 This parameter is only effective when the",
            "                 enableArchiving parameter is specified. This should",
            "                 be specified as [timeAmount timeUnit] such as ",
            "                 \"24 hours\", \"48 hours\". By default the number",
            "                 of hours will be set to 48.",
            "                 It is recommended to keep this considerably large ",
            "                 so that the restored data from archival storage ",
            "                 is retained in standard storage till the actual ",
            "                 restore is completed. There is a risk of data ",
            "                 resent back to archival storage if the value is ",
            "                 low. Recommended setting is 48 hours.",
            "-displayBucketAttrs: Display storage bucket properties",
            "                 Not recommended to be used while creating bucket.",
            "-trace : Enable Tracing","",
            "COMMON_PARAMETER_LONG"
        };
            
        // The whole array, including the two COMMON_PARAMETER entries, is handed to the base
        // class's usage method.
        usage(usage_messages);
    }

    public static void main(String[] args) throws Exception {
        
        // Steps run in a fixed order: parse the arguments into properties, configure OCI, then
        // download the library. The download is reached only if no step exits or throws.
        BmcConfig bmc = new BmcConfig();

        bmc.initConfig(args);
        bmc.doBmcConfig(bmc.getProperties());
        bmc.downloadLibrary();
    }
    
    /**
     * Runs validation, the connection check, the bucket setup, the wallet and the config file in
     * that order. Each later step reads fields that the earlier ones set (bmcKeyId, bmcEndpoint,
     * cOCID, owner8).
     */
    private void doBmcConfig(Properties p) 
            throws IOException, OracleSecretStoreException, Exception
    {
        setBmcParams(p);
        testConnection(p);
        // Display mode shows the lifecycle rules of -bucket, or of -immutable-bucket if -bucket is
        // absent, and then exits with status 0. It creates no bucket, wallet or config file. With
        // neither option it prints nothing.
        if(p.getProperty("-displaybucketattrs") != null) {
            String bucket = p.getProperty("-bucket");
            if(bucket == null) {
                bucket = p.getProperty("-immutable-bucket");
            }
            if(bucket != null) 
                displayBucketLCP(bucket);
            System.exit(0);
        } 
        setBucket(p);
        setOwner8(p);
        createWallet(p);
        createConfigFile(p);
    }
    
    /**
     * Fills the signing state (privateKey, tOCID, bmcKeyId) and the trace flag, or generates a new
     * key pair and exits.
     */
    private void setBmcParams(Properties p) throws IOException {
        if(p.getProperty("-trace") != null) {
            dbg_flag = true;
        }
        // Key generation ends the run with exit 0 and needs only -walletdir; none of the signing
        // options are checked on this path.
        if(p.getProperty("-newrsakeypair") != null) {
            File walletDir = new File(p.getProperty("-walletdir"));
            // mkdir creates only the last directory level, so the parent of the wallet directory
            // must already exist.
            if(!walletDir.exists() && !walletDir.mkdir()) {
                throw new RuntimeException(
                        String.format("Cannot create directory %s.",
                            walletDir.getCanonicalPath()));
            }
            File pvtKeyFile = 
                new File(walletDir.getCanonicalPath() + "/oci_pvt");
            File pubKeyFile = 
                new File(walletDir.getCanonicalPath() + "/oci_pub");
            // Writes the key files as oci_pvt and oci_pub inside the wallet directory.
            genRSAKeyPair(pvtKeyFile, pubKeyFile);
            System.out.println(
                String.format("OCI API signing keys are created:\n" +
                    "  PRIVATE KEY --> %s\n" +
                    "  PUBLIC  KEY --> %s\n" +
                    "Please upload the public key in the OCI console.", 
                    pvtKeyFile.getCanonicalPath(), 
                    pubKeyFile.getCanonicalPath()));
            System.exit(0);
        }
        // The five options needed to build and use a signing key are passed to checkParameters
        // before the key file is read.
        checkParameters(p, new ArrayList<String>(Arrays.asList(
            "-host", "-tocid", "-uocid", "-pubfingerprint", "-pvtkeyfile")));
        // An immutable bucket cannot be combined with -bucket and needs a separate temporary
        // metadata bucket.
        if(p.getProperty("-immutable-bucket") != null) {
            if(p.getProperty("-bucket") != null) {
                System.out.println(
                    "Both -bucket and -immutable-bucket should not be specified");
                System.exit(1);
            }
            checkParameters(p, new ArrayList<String>(Arrays.asList(
            "-temp-metadata-bucket")));
        }
        File pvtKeyFile = new File(p.getProperty("-pvtkeyfile"));
        try {
            // The key file is read whole with the platform default charset. getPEMFormatBody then
            // reduces the text to the PEM body used for signing and for the wallet.
            privateKey = new String(Files.readAllBytes(pvtKeyFile.toPath()));
            privateKey = CreateWallet.getPEMFormatBody(privateKey);
        } catch (IOException e) {
            System.out.println("  Error: Could not read private keyfile: " +
                pvtKeyFile.getCanonicalPath());
            System.exit(1);
        }
        tOCID = p.getProperty("-tocid");
        // Example: "-tocid T -uocid U -pubfingerprint F" gives the key ID "T/U/F".
        bmcKeyId = String.format("%s/%s/%s", tOCID, p.getProperty("-uocid"),
            p.getProperty("-pubfingerprint"));
    }
    
    /**
     * Generates a 2048-bit RSA pair and writes both keys as PEM text. Provider and algorithm
     * errors become unchecked exceptions, because callers cannot recover from them.
     */
    private void genRSAKeyPair(File pvtKeyFile, File pubKeyFile) {
        KeyPairGenerator keyGen = null;
        try {
            keyGen = KeyPairGenerator.getInstance("RSA");
            // SHA1PRNG from the SUN provider; a JVM without that provider throws
            // NoSuchProviderException, which is rethrown here.
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
            keyGen.initialize(2048, random);
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        } catch (NoSuchProviderException ex) {
            throw new RuntimeException(ex);
        }
        KeyPair pair = keyGen.generateKeyPair();
        PrivateKey pvt = pair.getPrivate();
        PublicKey pub = pair.getPublic();
        try { 
            // The writer creates the file first; the permission calls below need an existing file
            // to act on.
            FileWriter fw = new FileWriter(pvtKeyFile);
            // The private key is for the owner alone: take every access away, then give it back to the owner.
            pvtKeyFile.setReadable(false, false);
            pvtKeyFile.setWritable(false, false);
            pvtKeyFile.setReadable(true, true);
            pvtKeyFile.setWritable(true, true);
            // getEncoded on an RSA private key gives its PKCS#8 DER form, which writePEMFormat
            // wraps under the "PRIVATE KEY" label.
            fw.write(CreateWallet.writePEMFormat(
                pvt.getEncoded(), "PRIVATE KEY"));
            fw.close();
            fw = new FileWriter(pubKeyFile);
            // The public key is the X.509 SubjectPublicKeyInfo encoding, labelled "PUBLIC KEY";
            // this is the key to upload.
            fw.write(CreateWallet.writePEMFormat(
                pub.getEncoded(), "PUBLIC KEY"));
            fw.close();
        } catch (IOException ex) {
            throw new RuntimeException("Could not write to file", ex);
        }
    }
    
    /**
     * Proves the credentials with a signed GET on host + "/n/", whose reply is the tenancy
     * namespace, and builds bmcEndpoint from it. Any failure aborts the run with a
     * RuntimeException.
     */
    private void testConnection(Properties p) {
        String host = p.getProperty("-host") + "/n/";
        FileDownload fd = 
            initBmcConnection(host, FileDownload.ReqMethod.GET);
        try {
            fd.getHttpResponse();
            // Only a status of 400 or above counts as failure; the error body goes to the fine log
            // and the code and message go into the exception.
            if(fd.getHttpResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                lg.fine(String.format("testConnection: %s", 
                    fd.getHttpResponseErrorBody()));
                throw new IOException(
                    String.format("testConnection: %d %s.", 
                        fd.getHttpResponseCode(), fd.getHttpResponseMessage()));
            }
            String text = fd.getHttpResponseBody();
            // The body is a JSON string in quotes, so the first and last characters are removed: a
            // body of "abc" with quotes and host H give bmcEndpoint "H/n/abc".
            String namespace = text.substring(1,text.length()-1);
            lg.fine(String.format("OCI User Namespace: %s", namespace));
            bmcEndpoint = host + namespace;
        } catch (IOException ex) {
            System.out.println("  Error: Could not authenticate to " + 
                    getDescription());
            throw new RuntimeException(ex);
        }
        System.out.println(getDescription() + " credentials are valid.");
    }
    
    /**
     * Signed connection with no request body, used for GET calls.
     */
    private FileDownload
    initBmcConnection(String host, FileDownload.ReqMethod method) {
        return initBmcConnection(host, method, null);
    }
    
    /**
     * The payload passed here goes to addHttpAuthHeader, and callers send the same byte array with
     * putHttpRequestData afterwards, so the signed bytes and the sent body are the same. bmcKeyId
     * and privateKey must already be set by setBmcParams.
     */
    private FileDownload
    initBmcConnection(String host, FileDownload.ReqMethod method, 
        byte[] payload){
        FileDownload fd = new FileDownload(host, method, getTrustManager());
        fd.addHttpAuthHeader(bmcKeyId, privateKey, payload);
        return fd;
    }
    /**
     * Splits "amount unit" into {amount, unit}. Surrounding whitespace is trimmed and inner runs
     * of whitespace collapse to one space: "  4   days " becomes {"4", "days"}. ArchivalPeriod
     * selects the archival or the retention unit rules and messages. Bad input prints an error and
     * exits with status 1, so any array returned has both entries filled.
     */
    private String[] getTimePeriodDetails(String StrVal,Boolean ArchivalPeriod)
    {
       String trimmedStrVal = StrVal.trim();
       trimmedStrVal = trimmedStrVal.replaceAll("\\s+"," ");
       String [] TimePeriodDetails = new String[2];
       TimePeriodDetails[0] =null;
       TimePeriodDetails[1] =null;
       
       String[] arrOfStr = trimmedStrVal.split(" ");
       // Exactly two tokens are required: "4" or "4 days ago" exits.
       if(arrOfStr.length ==2) {
           TimePeriodDetails[0]=arrOfStr[0];
           TimePeriodDetails[1]=arrOfStr[1];
           if(dbg_flag){
               System.out.println("TimeAmount: "+TimePeriodDetails[0]+" TimeUnit: "+TimePeriodDetails[1]);}            
       } else {
               if (ArchivalPeriod)
               {
                   System.out.println("Error: Invalid Input. Please specify archival time in [timeAmount timeUnit] format. "
                       + "Example 2 Days | 10 Mins | 3 Years");
               } else {
                   System.out.println("Error: Invalid Input. Please specify retention time in [timeAmount timeUnit] format. "
                       + "Example 5 Hours");
               }
            System.exit(1);
       }
       
       // The amount must be digits only, so "-1", "1.5" and "4d" are all rejected.
       if(TimePeriodDetails[0] != null && 
            (!TimePeriodDetails[0].matches("^\\d+$")))
        {
            if (ArchivalPeriod)
            {
                System.out.println(
                    "Error: Value of timeAmount [days, years] must be a non zero positive integer.");
            } else {
                System.out.println(
                    "Error: Value of timeAmount [hours] must be a non zero positive integer.");
            }
            System.exit(1);
       }

       if(null !=  TimePeriodDetails[1])
       {
           // Archival units accepted, ignoring case, are DAY, DAYS, YEAR, YEARS, _MINUTE and
           // _MINUTES; SetBucketLCP later maps them to DAYS, YEARS or MINUTES.
           if (ArchivalPeriod)
           {  
               if (!TimePeriodDetails[1].equalsIgnoreCase("DAYS")
               && !TimePeriodDetails[1].equalsIgnoreCase("DAY")
               && !TimePeriodDetails[1].equalsIgnoreCase("_MINUTE")
               && !(TimePeriodDetails[1].equalsIgnoreCase("_MINUTES") |
               TimePeriodDetails[1].equalsIgnoreCase("YEAR"))
               && !TimePeriodDetails[1].equalsIgnoreCase("YEARS"))
               {
                    System.out.println(
                        "Error: Value of timeUnit for archival must be DAY/day OR DAYS/days OR YEAR/year OR YEARS/years");
                     System.exit(1);
               } else if(dbg_flag) { 
                   System.out.println("Valid timeUnit set");}
           } else {
                // Retention accepts only HOUR or HOURS, ignoring case; the amount is always read
                // as hours.
                if (!TimePeriodDetails[1].equalsIgnoreCase("HOURS")&&
                    !TimePeriodDetails[1].equalsIgnoreCase("HOUR"))
                {
                    System.out.println(
                        "Error: Value of timeUnit for retention must be HOUR/hour or HOURS/hours");
                     System.exit(1);
                 } else if(dbg_flag) { 
                     System.out.println("Valid timeUnit set");}
           }
       }
       return TimePeriodDetails;
    }
    /**
     * Resolves the target bucket, validates the archive options, and sets cOCID. It creates a
     * missing regular bucket and applies the lifecycle rule when -enableArchiving was given. The
     * archive fields are reset first, so the values from a run without -enableArchiving stay null
     * or false.
     */
    private void setBucket(Properties p) {
        String bucket = p.getProperty("-bucket");
        enableArchive = false;
        archiveAfterBackup = null;
        retainAfterRestore = null;

        Boolean archivalPolicySet = false;
        Boolean isImmutable = false;
        
        // With no -bucket, the immutable bucket is used and isImmutable is set, even when that
        // option is absent too; the bucket is then null and the method returns early below.
        if(bucket==null) {
            bucket = p.getProperty("-immutable-bucket");
            isImmutable = true;
        }
        if(p.getProperty("-enablearchiving") != null) {  
            String archivalPolicyVal = p.getProperty("-enablearchiving");

            // Only true or false, in any case, are accepted. archivalPolicySet is set for both, so
            // "false" still sends a lifecycle rule, with isEnabled false.
            if (archivalPolicyVal.equalsIgnoreCase("TRUE") || archivalPolicyVal.equalsIgnoreCase("FALSE")) {
                if(dbg_flag){System.out.println("Valid archival policy set");}
                archivalPolicySet = true;
            } else {
                System.out.println("Error: Value of -enableArchiving option must be either TRUE/true OR FALSE/false");
                System.exit(1);
            }
            
            enableArchive = Boolean.parseBoolean(archivalPolicyVal);
            
            archiveAfterBackup = p.getProperty("-archiveafterbackup");
            if(archiveAfterBackup != null)
            {
                // Validates the timeline and keeps it in timePeriodToArchive, where SetBucketLCP
                // reads the amount and unit.
                timePeriodToArchive = getTimePeriodDetails(archiveAfterBackup ,true);
                lg.fine(String.format("archival policy set to %s %s", timePeriodToArchive[0], timePeriodToArchive[1]));
                if(dbg_flag) 
                {
                    System.out.println(String.format("archival policy set to %s %s", timePeriodToArchive[0], timePeriodToArchive[1]));
                }
                
            }

            retainAfterRestore = p.getProperty("-retainafterrestore");
            
            if(retainAfterRestore != null) {
                timePeriodToRetain = getTimePeriodDetails(retainAfterRestore , false );
                lg.fine(String.format("retention policy set to %s %s",timePeriodToRetain[0] , timePeriodToRetain[1]));
                if(dbg_flag){System.out.println(String.format("retention policy set to %s %s",timePeriodToRetain[0] , timePeriodToRetain[1]));}
            }

            // Retention defaults to 48 hours; an explicit value must lie in 1..240. For example,
            // "300 hours" exits. This range is checked only when -enableArchiving is given.
            int retention_time = (retainAfterRestore == null) ? 48 : Integer.parseInt(timePeriodToRetain[0]);
            if (retention_time < 1 || retention_time > 240 )
            {
               System.out.println("Error: Value of -retainAfterRestore option must be set between 1 to 240. Recommended and default setting is 48 hours.");
               System.exit(1);
            }
        }
        
        // Without any bucket, only the compartment is chosen (-cocid, else the tenancy). No bucket
        // is checked or created and no lifecycle rule is sent, even when the archive options were
        // validated above.
        if (bucket == null) {
            cOCID = p.getProperty("-cocid", tOCID);
            return;
        }

        // The compartment lookup also serves as the existence check: null means the service
        // answered 404.
        String compartmentId = getBucketCompartmentId(bucket);
        if (compartmentId == null) {
            // An immutable bucket must already exist. A missing regular bucket is created in
            // -cocid, or in the tenancy when -cocid is absent.
            if(isImmutable) {
                System.out.println(
                    "Error: Immutable bucket " + bucket + " does not exist.");
                System.exit(1);
            }
            cOCID = p.getProperty("-cocid", tOCID);
            createBucket(bucket, cOCID);
        } else {
            if (isImmutable) {
                // The temporary metadata bucket must also exist; its compartment is not compared
                // with the immutable bucket's.
                String tmpbucket = p.getProperty("-temp-metadata-bucket");
                String tmpCId = getBucketCompartmentId(tmpbucket);
                if (tmpCId == null) {
                    System.out.println(
                        "Error: Temp metadata bucket " + tmpbucket + " does not exist.");
                    System.exit(1);
                }
            }
            // An existing bucket fixes the compartment: -cocid may be omitted, but if given it
            // must equal the bucket's compartment ID or the run exits.
            cOCID = p.getProperty("-cocid");
            if(cOCID == null) {
                cOCID = compartmentId;
            }
            else if(!cOCID.equals(compartmentId)) {
                System.out.println(
                    String.format("  Error: The value of -cOCID option %s and the compartment ID %s of the bucket %s do not match.",
                    cOCID, compartmentId, bucket));
                System.exit(1);
            }
        }
        // The rule is applied only after the bucket is known to exist, either found or just
        // created.
        if(archivalPolicySet) { SetBucketLCP(bucket, cOCID, enableArchive, archiveAfterBackup); }
        System.out.println(String.format("Backups would be sent to bucket %s.", bucket));
    }
    
    /**
     * Returns the compartment ID of a bucket from a signed GET on bmcEndpoint + "/b/" + name, or
     * null on 404. Any other failure ends in a RuntimeException. bmcEndpoint must already be set
     * by testConnection.
     */
    private String getBucketCompartmentId(String bucket) {
        String host = bmcEndpoint + "/b/" + bucket;
        FileDownload fd = 
            initBmcConnection(host, FileDownload.ReqMethod.GET);
        try {
            JsonObject obj = (JsonObject)(fd.getHttpResponseJson());
            if(obj != null) {
                String compartmentId = obj.getString("compartmentId");
                lg.fine(String.format("Bucket %s compartment ID: %s",
                    bucket, compartmentId));
                return compartmentId;
            }
            else if(fd.getHttpResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            else {
                lg.fine(String.format("getBucketCompartmentId: %s",
                    fd.getHttpResponseErrorBody()));
                throw new RuntimeException(
                    String.format("getBucketCompartmentId: %d %s.", 
                        fd.getHttpResponseCode(), fd.getHttpResponseMessage()));
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
    /**
     * Prints the enabled flag and the time of each lifecycle rule from a signed GET on the
     * bucket's "/l" path. A 404 is reported as a message rather than an error.
     */
    private void displayBucketLCP(String bucket) {
        String host = bmcEndpoint + "/b/" + bucket + "/l";
        FileDownload fd = 
            initBmcConnection(host, FileDownload.ReqMethod.GET);
        try {
            JsonObject obj = (JsonObject)(fd.getHttpResponseJson());
            if(dbg_flag)
            {System.out.println("Json Dump Bucket Details "+obj+"\n");}
            if(obj != null) {
                JsonArray LCPArray = obj.getJsonArray("items");
                // The "items" array of the response is read, and each entry is cast to a JSON
                // object with isEnabled, timeAmount and timeUnit.
                for ( JsonValue LCPjsonVal : LCPArray ) {
                JsonObject LCPobj = (JsonObject )LCPjsonVal;
                System.out.println("enableArchiving="+LCPobj.getBoolean("isEnabled")); 
                System.out.println("archiveAfterBackup="+LCPobj.getInt("timeAmount")+" "+LCPobj.getString("timeUnit")); 
                }
            }
                
            else if(fd.getHttpResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                System.out.println("Bucket "+ bucket + " does not exist, or it does not have archival enabled");
            }
            else {
                lg.fine(String.format("getBucketLCP: %s",
                    fd.getHttpResponseErrorBody()));
                throw new RuntimeException(
                    String.format("getBucketLCP: %d %s.", 
                        fd.getHttpResponseCode(), fd.getHttpResponseMessage()));
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Creates a bucket with a signed POST to bmcEndpoint + "/b/" whose JSON body holds the name
     * and compartment ID. Only a 200 reply counts as success; any other status throws.
     */
    private void createBucket(String bucket, String compartmentId) {
        String host = bmcEndpoint + "/b/";
        JsonObject obj = Json.createObjectBuilder()
            .add("name", bucket)
            .add("compartmentId", compartmentId)
            .build();
        byte[] payload;
        try {
            // The JSON is encoded once, and the same bytes are used to sign the request and as its
            // body.
            payload = obj.toString().getBytes("UTF-8");
            lg.fine(String.format("CreateBucketDetails: %s",
                obj.toString()));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Could not find encoding UTF-8", e);
        }
        FileDownload fd = 
            initBmcConnection(host, FileDownload.ReqMethod.POST, payload);
        try {
            fd.putHttpRequestData(payload);
            fd.getHttpResponse();
            if(fd.getHttpResponseCode() != HttpURLConnection.HTTP_OK) {
                lg.fine(String.format("createBucket: %s",
                    fd.getHttpResponseErrorBody()));
                throw new RuntimeException(
                    String.format("createBucket: %d %s.", 
                        fd.getHttpResponseCode(), fd.getHttpResponseMessage()));
            }
            lg.fine(String.format("Created bucket %s.", bucket));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
    /**
     * Sends a single ARCHIVE lifecycle rule for the bucket with a signed PUT to its "/l" path. The
     * null check uses the archiveAfterBackup argument, but the amount and unit come from the field
     * timePeriodToArchive, so setBucket must have filled it from the same value. Without a
     * timeline the rule is 0 DAYS.
     */
    private void SetBucketLCP(String bucket, String compartmentId, Boolean enableArchive, String archiveAfterBackup) {
        String host = bmcEndpoint + "/b/" + bucket + "/l";
        int    timeAmount = (archiveAfterBackup == null) ? 0 : 
                            Integer.parseInt(timePeriodToArchive[0]);
        String timeUnit = (archiveAfterBackup == null) ? "DAYS" : 
                          timePeriodToArchive[1].toUpperCase();
        
        // rewrite timeUnit to be accurate
        if ((timeUnit.equalsIgnoreCase("_MINUTE"))||
           (timeUnit.equalsIgnoreCase("_MINUTES")))
        {
           // Example: "4 day" is upper-cased to "DAY" and rewritten to "DAYS", giving the rule
           // name "archive-objects-after-4DAYS-rule".
           timeUnit = "MINUTES";
        }
        if (timeUnit.equalsIgnoreCase("DAY"))
        {
           timeUnit = "DAYS";
        }
        if (timeUnit.equalsIgnoreCase("YEAR"))
        {
           timeUnit = "YEARS";
        }
        
        // The items array holds one rule. Its objectNameFilter excludes names matching "*.xml",
        // and isEnabled carries the -enableArchiving value.
        JsonObject obj = Json.createObjectBuilder().add("items",
               Json.createArrayBuilder().add( Json.createObjectBuilder()
            .add("name", "archive-objects-after-"+timeAmount+timeUnit+"-rule")
            .add("action", "ARCHIVE")
            .add("timeUnit", timeUnit)
            .add("timeAmount", timeAmount)
            .add("objectNameFilter", 
                 Json.createObjectBuilder()
                     .add
                     ("exclusionPatterns",
                     Json.createArrayBuilder().add("*.xml")))
            .add("isEnabled", enableArchive.booleanValue())
            )).build();
        byte[] payload;
        try {
            payload = obj.toString().getBytes("UTF-8");
            lg.fine(String.format("SetBucketLCPDetails: %s",
                obj.toString()));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Could not find encoding UTF-8", e);
        }
        if(dbg_flag)
        {System.out.println("Json Dump payoad host"+obj+"\n"+new String (payload)+"\n"+host);}
        FileDownload fd = 
            initBmcConnection(host, FileDownload.ReqMethod.PUT, payload);
        try {
            fd.putHttpRequestData(payload);
            fd.getHttpResponse();
            // Only a 200 reply counts as success; any other status throws after the error body is
            // logged.
            if(fd.getHttpResponseCode() != HttpURLConnection.HTTP_OK) {
                lg.fine(String.format("SetBucketLCP: %s",
                    fd.getHttpResponseErrorBody()));
                if(dbg_flag)
                {System.out.println("Life Cycle Policy Not Set for bucket"+fd.getHttpResponseErrorBody());}
                throw new RuntimeException(
                    String.format("SetBucketLCP: %d %s.", 
                        fd.getHttpResponseCode(), fd.getHttpResponseMessage()));
            }
            lg.fine(String.format("Life Cycle Policy Set for bucket %s.", bucket));
            if(dbg_flag)
            {System.out.println("Life Cycle Policy Set for bucket");}
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
    /**
     * Builds the wallet alias prefix from -owner8, or "alias" when absent. It is lower-cased, and
     * each character outside a-z, 0-9 and '-' becomes '-': "My_DB" becomes "my-db".
     */
    private void setOwner8(Properties p) {
        owner8 = p.getProperty("-owner8");
        if(owner8 == null) {
            owner8 = "alias";
        }
        owner8 = owner8.toLowerCase().replaceAll("[^a-z0-9\\-]", "-");
    }
    
    /**
     * Creates the wallet from the options and stores the OCI signing credential under owner8 +
     * "_oci" with the key ID and private key. A proxy credential is added under owner8 +
     * "_http_proxy" only when -proxyid is given.
     */
    private void createWallet(Properties p) throws IOException, 
        OracleSecretStoreException, KeyStoreException, 
        NoSuchAlgorithmException, CertificateException, Exception {
        CreateWallet cw = new CreateWallet();
        OracleWallet w = cw.createWallet(p, getTrustManager());
        cw.createCert(w, owner8 + bmcCredSuffix, bmcKeyId, privateKey);
        if(p.getProperty("-proxyid") != null)
        {
            cw.createCert(w, owner8 + httpCredSuffix,
               p.getProperty("-proxyid"), p.getProperty("-proxypass"));
        }
        System.out.println(String.format(getDescription() + " wallet created in directory %s.", 
            getWalletPath()));
    }
    /**
     * Writes the key=value config file at -configfile, one entry per line with the platform line
     * separator, overwriting any existing file. It must run after setBucket and setOwner8, because
     * it reads cOCID and owner8.
     */
    private void createConfigFile(Properties p) throws IOException {
        File cf = new File(p.getProperty("-configfile"));
        FileWriter fw = new FileWriter(cf);
        String tmp = String.format("OPC_HOST=%s", bmcEndpoint);
        tmp += System.getProperty("line.separator");
        if(p.getProperty("-proxyhost") != null) {
            // The proxy port defaults to 80 when only -proxyhost is given: "-proxyhost p" gives
            // "OPC_PROXY=p:80".
            tmp += String.format("OPC_PROXY=%s:%s",
                p.getProperty("-proxyhost"), p.getProperty("-proxyport", "80"));
            tmp += System.getProperty("line.separator");           
        }
        // The wallet location and alias names here must match those used by createWallet.
        // PROXY_AUTH_ALIAS is added only when a proxy credential was stored.
        tmp += String.format("OPC_WALLET='LOCATION=file:%s CREDENTIAL_ALIAS=%s%s'",
            getWalletPath(), owner8 + bmcCredSuffix, 
            p.getProperty("-proxyid") == null ? "" : " PROXY_AUTH_ALIAS=" + owner8 + httpCredSuffix);
        tmp += System.getProperty("line.separator");           
        // setBmcParams exits when both bucket options are given, so at most one OPC_CONTAINER line
        // is written. An immutable bucket also writes OPC_TEMP_CONTAINER.
        if(p.getProperty("-bucket") != null) {
            tmp += String.format("OPC_CONTAINER=%s", 
                p.getProperty("-bucket"));
            tmp += System.getProperty("line.separator");           
        }
        if(p.getProperty("-immutable-bucket") != null) {
            tmp += String.format("OPC_CONTAINER=%s", 
                p.getProperty("-immutable-bucket"));
            tmp += System.getProperty("line.separator");           
            tmp += String.format("OPC_TEMP_CONTAINER=%s", 
                p.getProperty("-temp-metadata-bucket"));
            tmp += System.getProperty("line.separator");           
        }
        // The compartment is written only when it differs from the tenancy; cOCID is non-null here
        // because setBucket sets it on every path that returns.
        if(!cOCID.equals(tOCID)) {
            tmp += String.format("OPC_COMPARTMENT_ID=%s", cOCID);
            tmp += System.getProperty("line.separator");           
        }    
        tmp += String.format("OPC_AUTH_SCHEME=BMC");
        tmp += System.getProperty("line.separator");           
        // Only a true -enableArchiving writes a retention line. A given amount such as 24 writes
        // retainAfterRestore="24 HOURS"; otherwise the line is retainAfterRestore=48 HOURS.
        if(p.getProperty("-enablearchiving") != null) {
            Boolean setarchival = Boolean.parseBoolean(p.getProperty("-enablearchiving"));
            if(setarchival) {
               if(p.getProperty("-retainafterrestore") != null) 
               {
                 tmp += String.format("retainAfterRestore=\"%s HOURS\"", 
                 timePeriodToRetain[0]);
               } else {
                 tmp += String.format("retainAfterRestore=48 HOURS");
               }
               tmp += System.getProperty("line.separator");           
            }    
        }    
        fw.write(tmp);
        fw.close();
        System.out.println(String.format(getDescription() +
            " initialization file %s created.", cf.getCanonicalPath()));
    }
}
