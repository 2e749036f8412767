/*
 * Reports a certificate's revocation status purely from the current minute of a default-time-zone
 * calendar, never from the certificate's content: an even minute yields revoked and an odd minute
 * yields not revoked. The certificate is read only to build the debug message.
 */
package com.taldezo.iam.core.misc.impl.cert.dummy;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.security.certificate.CertificateStatusChecker;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.security.cert.X509Certificate;
import java.util.Calendar;

/**
 * Dummy implementation that can be used for testing. Certificates checked in even minutes (0,2,4..58) are reported as revoked. Certificates in odd
 * minutes are not revoked.
 */
@Plugin(description = "Dummy implementation that can be used for testing: All certificates are accepted during even minutes " +
      "and all certificates are rejected during odd minutes.")
@Builder
@NoArgsConstructor
public class DummyCertificateStatusChecker implements CertificateStatusChecker {
   private static final ELogger LOG = ELoggerFactory.getLogger(DummyCertificateStatusChecker.class);

   @Override
   public boolean isRevoked(X509Certificate certificate) {
      Calendar calendar = Calendar.getInstance();
      int minutes = calendar.get(Calendar.MINUTE);
      // For example, 14:06 gives minute 6, and 6 % 2 == 0, so the result is revoked, while 14:07
      // gives not revoked; two calls made across a minute boundary can disagree.
      boolean isRevoked = minutes % 2 == 0;
      // A null certificate skips only the log message, so it still receives a status.
      if (LOG.isDebugEnabled() && certificate != null) {
         // The serial number is rendered in base 16, so 255 becomes ff.
         String serialHex = certificate.getSerialNumber().toString(16);
         String statusString = isRevoked ? "revoked" : "not revoked";
         String evenOrOdd = isRevoked ? "even" : "odd";
         LOG.debug("Certificate with SN: " + LogUtil.quote(serialHex) + " is " + statusString + " because minutes are " + evenOrOdd + ".");
      }
      return isRevoked;
   }
}
