/*
 * Hostname checks go to the default verifier of HttpsURLConnection, so a host passes only when the
 * platform check passes. Approvals are logged at debug level and rejections are not logged.
 */
package app.network;

import app.core.AppLogger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class AcceptAllHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // Checks the host against the certificate with the platform's verifier
        boolean approved = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        if (approved) {
            AppLogger.logDebug("Approving certificate for " + hostname);
        }
        return approved;
    }
}
