// Stand-in part written for this project: the TLS certificate of the Dropbox stand-in server and the
// run's trust in it. Nothing here is Dropbox's code.
package standin.dropbox;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

/**
 * A self-signed certificate for 127.0.0.1, made with the JDK's keytool when the run starts.
 * <p>
 * The Dropbox SDK does not use the JVM's trust store: it builds its trust manager from its own root
 * certificates with {@code TrustManagerFactory.getInstance("X509")}. {@link #trustInDropboxSdk()}
 * makes the run trust this certificate there: it puts first a security provider whose "X509"
 * TrustManagerFactory adds the certificate to the key store it is given and leaves the rest to the
 * JDK's own PKIX factory. It must run before the SDK first makes a connection.
 */
public final class StandInTls {

    private static final String PASSWORD = "standin";
    private static StandInTls instance;

    private final KeyStore keyStore;
    private final X509Certificate certificate;

    private StandInTls(KeyStore keyStore, X509Certificate certificate) {
        this.keyStore = keyStore;
        this.certificate = certificate;
    }

    /** One certificate for the whole JVM: the SDK keeps the trust manager it made first. */
    public static synchronized StandInTls get(File dir) throws Exception {
        if (instance == null) {
            dir.mkdirs();
            File store = new File(dir, "standin-tls.p12");
            store.delete();
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getAbsolutePath();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "7", "-dname", "CN=127.0.0.1",
                    "-ext", "san=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", store.getAbsolutePath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            byte[] output = readAll(process.getInputStream());
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw new IOException("keytool failed: " + new String(output, "UTF-8"));
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keyStore.load(in, PASSWORD.toCharArray());
            }
            instance = new StandInTls(keyStore, (X509Certificate) keyStore.getCertificate("standin"));
        }
        return instance;
    }

    public X509Certificate certificate() {
        return certificate;
    }

    /** The server side: serves the certificate and its key. */
    public SSLContext serverContext() throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** A client that trusts only this certificate (the run's browser). */
    public SSLContext clientContext() throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("standin", certificate);
        TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX");
        factory.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        return context;
    }

    /** Makes the Dropbox SDK's "X509" trust managers trust this certificate too (see the class note). */
    public synchronized void trustInDropboxSdk() {
        if (Security.getProvider(TrustProvider.NAME) == null) {
            Security.insertProviderAt(new TrustProvider(certificate), 1);
        }
    }

    private static final class TrustProvider extends Provider {
        static final String NAME = "StandInDropboxTrust";

        TrustProvider(final X509Certificate certificate) {
            super(NAME, "1.0", "trusts the Dropbox stand-in server's certificate");
            putService(new Service(this, "TrustManagerFactory", "X509", AddingFactory.class.getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new AddingFactory(certificate);
                }
            });
        }
    }

    private static final class AddingFactory extends TrustManagerFactorySpi {
        private final X509Certificate certificate;
        private final TrustManagerFactory pkix;

        AddingFactory(X509Certificate certificate) {
            this.certificate = certificate;
            try {
                this.pkix = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void engineInit(KeyStore keyStore) throws KeyStoreException {
            if (keyStore != null) {
                keyStore.setCertificateEntry("standin-dropbox", certificate);
            }
            pkix.init(keyStore);
        }

        @Override
        protected void engineInit(ManagerFactoryParameters parameters) throws InvalidAlgorithmParameterException {
            pkix.init(parameters);
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            return pkix.getTrustManagers();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int read;
        while ((read = in.read(buf)) != -1) {
            out.write(buf, 0, read);
        }
        return out.toByteArray();
    }
}
