// Stand-in for Chromium's X509Util inside the Crosswalk engine: keeps the certificates the app
// trusts per domain, and whether the system trust store is used too.
package org.chromium.net;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

public class X509Util {
    static final Map<String, X509Certificate> sCertificates = new HashMap<String, X509Certificate>();
    static boolean sUseCertTrustStore = true;

    public static synchronized void clearCertificate() {
        sCertificates.clear();
    }

    /** Parses the DER bytes as an X.509 certificate; throws on bytes that are none. */
    public static synchronized void addCertificate(String domain, byte[] der) throws CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        sCertificates.put(domain, (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der)));
    }

    public static synchronized void setUseCertTrustStore(boolean use) {
        sUseCertTrustStore = use;
    }
}
