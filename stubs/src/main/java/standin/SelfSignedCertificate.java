/*
 * Part of the stand-in host: makes the HTTPS connector's self-signed certificate for localhost at
 * start, with the JDK's keytool, in a PKCS12 key store in the home directory.
 */
package standin;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

public final class SelfSignedCertificate {

    public final Path keyStore;
    public final String password;
    public final String sha1Fingerprint;

    private SelfSignedCertificate(Path keyStore, String password, String sha1Fingerprint) {
        this.keyStore = keyStore;
        this.password = password;
        this.sha1Fingerprint = sha1Fingerprint;
    }

    public static SelfSignedCertificate make(Path keyStore) throws Exception {
        Files.createDirectories(keyStore.getParent());
        Files.deleteIfExists(keyStore);
        String password = UUID.randomUUID().toString();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(List.of(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", password, "-keypass", password))
                .redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + output);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, password.toCharArray());
        }
        Certificate cert = ks.getCertificate("standin");
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
        return new SelfSignedCertificate(keyStore, password, HexFormat.ofDelimiter(":").withUpperCase().formatHex(digest));
    }
}
