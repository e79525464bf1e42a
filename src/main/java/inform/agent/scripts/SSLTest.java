/*
 * Opens one URL connection, directly or through the proxy, connects it and appends the report to a
 * StringBuilder a line at a time before returning it. The finally block disconnects the connection
 * whether the report is finished or an exception escapes partway through.
 */
package inform.agent.scripts;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;

/**
 * Diagnostic GET over HTTPS for Net.testHttps: reports the negotiated cipher suite, the server's
 * certificate chain and the HTTP status, one item a line. Connection and handshake failures are
 * thrown.
 */
class SSLTest {

    /**
     * proxy null means a direct connection.
     */
    String doGet(String url, Proxy proxy) throws IOException {
        URL u = new URL(url);
        // URL.openConnection(Proxy) rejects null, so the null case uses the no-argument form
        // instead.
        HttpURLConnection connection = (HttpURLConnection) (proxy == null ? u.openConnection() : u.openConnection(proxy));
        StringBuilder report = new StringBuilder();
        try {
            connection.setRequestMethod("GET");
            connection.connect();
            report.append("URL: ").append(url).append('\n');
            if (proxy != null)
                report.append("Proxy: ").append(proxy).append('\n');
            // A plain http URL gives a connection that is not HttpsURLConnection, so its report
            // has only the URL, proxy and HTTP lines.
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection https = (HttpsURLConnection) connection;
                report.append("Cipher suite: ").append(https.getCipherSuite()).append('\n');
                // getServerCertificates needs the handshake, which connect has already done. The
                // chain starts with the server's own certificate, so item 0 is the server.
                Certificate[] chain = https.getServerCertificates();
                for (int i = 0; i < chain.length; i++) {
                    report.append("Certificate ").append(i).append(": ");
                    if (chain[i] instanceof X509Certificate) {
                        X509Certificate cert = (X509Certificate) chain[i];
                        report.append(cert.getSubjectX500Principal().getName())
                            .append("; issuer: ").append(cert.getIssuerX500Principal().getName())
                            .append("; valid: ").append(cert.getNotBefore()).append(" - ").append(cert.getNotAfter());
                    } else {
                        report.append(chain[i].getType());
                    }
                    report.append('\n');
                }
            }
            // Reading the status can throw on an I/O failure, and the finally block still
            // disconnects.
            report.append("HTTP: ").append(connection.getResponseCode()).append(' ').append(connection.getResponseMessage()).append('\n');
        } finally {
            connection.disconnect();
        }
        return report.toString();
    }
}
