/*
 * Writes WAF control cookies onto the HTTP response to terminate, clear or renew the WAF session,
 * pass credentials, add request headers, end listed GSID sessions, set an audit token or steer the
 * authentication flow. Most public operations first call wafSettingsOrLog and do nothing but a
 * debug log when no WAF settings are configured; addOneShotWorkflowAction performs no such check.
 * Most cookies go through addControlCookieToResponse, which consults a shared set of already added
 * cookies so an equal cookie is written and signing-logged at most once. addRequestHeader writes
 * its cookie directly instead. Settings, response and that set are obtained through providers on
 * every use rather than held.
 */
package com.taldezo.iam.common.infrastructure.session;

import com.taldezo.iam.common.application.service.session.AirlockControlCookieService;
import com.taldezo.iam.common.application.session.AlreadyAddedAirlockControlCookies;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredential;
import com.taldezo.iam.common.domain.model.gateway.WafSettings;
import com.taldezo.iam.core.misc.impl.sso.HttpHeaderIdentityPropagator;
import com.taldezo.iam.core.misc.util.airlock.AirlockControlCookie;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.Builder;

import org.apache.commons.lang3.ArrayUtils;

@Builder
public final class AirlockControlCookieServiceImpl implements AirlockControlCookieService {

   private static final ELogger LOG = ELoggerFactory.getLogger(AirlockControlCookieServiceImpl.class);

   // Fields

   private final Provider<Optional<WafSettings>> wafSettings;
   /**
    * Resolved through the provider at each write, so cookies land on whatever response the
    * provider yields at call time.
    */
   private final Provider<HttpServletResponse> response;
   private final SigningLogger signingLogger;
   /**
    * Read and updated only by addControlCookieToResponse to suppress duplicate control cookies.
    */
   private final Provider<AlreadyAddedAirlockControlCookies> alreadyAddedCookies;

   // Constructors

   @Inject
   public AirlockControlCookieServiceImpl(Provider<Optional<WafSettings>> wafSettings, Provider<HttpServletResponse> response, SigningLogger signingLogger,
                                          Provider<AlreadyAddedAirlockControlCookies> alreadyAddedCookies) {
      this.wafSettings = wafSettings;
      this.response = response;
      this.signingLogger = signingLogger;
      this.alreadyAddedCookies = alreadyAddedCookies;
   }

   // Methods

   @Override
   public void terminateAirlockSession() {
      // One cookie carries both the terminate instruction and the new-session-ID instruction.
      if (wafSettingsOrLog("not terminating WAF session").isPresent()) {
         AirlockControlCookie cookie = new AirlockControlCookie();
         cookie.terminateSession();
         cookie.forceNewSessionId();
         addControlCookieToResponse(cookie);
      }
   }

   @Override
   public void clearAirlockSession() {
      // Same shape as terminateAirlockSession, but clears the session instead of terminating it,
      // again forcing a new session ID in the same cookie.
      if (wafSettingsOrLog("not clearing WAF session").isPresent()) {
         AirlockControlCookie cookie = new AirlockControlCookie();
         cookie.clearSession();
         cookie.forceNewSessionId();
         addControlCookieToResponse(cookie);
      }
   }

   @Override
   public void addCredentialsWithKeepSessionId(Collection<WafCredential> wafCredentials) {
      // An empty collection is ignored here; otherwise each credential is rendered with
      // formatForWaf and handed to the array overload.
      if (!wafCredentials.isEmpty()) {
         addCredentialsWithKeepSessionId(formatForWaf(wafCredentials));
      }
   }

   @Override
   public void addCredentialsWithKeepSessionId(String[] credentials) {
      // ArrayUtils.isEmpty treats both null and a zero-length array as empty.
      if (ArrayUtils.isEmpty(credentials)) {
         // Nothing to be done.
         return;
      }

      if (wafSettingsOrLog("not adding/setting credentials.").isPresent()) {
         AirlockControlCookie cookie = new AirlockControlCookie();

         // The settings are known to be present because of the check above. The configured flag
         // chooses between adding to the credentials already held in the WAF session and replacing
         // them; both variants keep the current session ID.
         if (this.wafSettings.get().get().isMustAddCredentialsToSession()) {
            cookie.setAddCredentialsWithKeepSessionId(credentials);
         } else {
            cookie.replaceCredentialsWithKeepSessionId(credentials);
         }
         addControlCookieToResponse(cookie);
      }
   }

   @Override
   public void setCredentials(Collection<WafCredential> wafCredentials) {
      if (!wafCredentials.isEmpty()) {
         setCredentials(formatForWaf(wafCredentials));
      }
   }

   /**
    * The array keeps the collection's iteration order.
    */
   private static String[] formatForWaf(Collection<WafCredential> wafCredentials) {
      return wafCredentials.stream()
                           .map(WafCredential::formatForWaf)
                           .toArray(String[]::new);
   }

   /**
    * Reached only from the collection overload; unlike addCredentialsWithKeepSessionId it always
    * replaces credentials and does not ask to keep the session ID.
    */
   private void setCredentials(String[] credentials) {
      if (ArrayUtils.isEmpty(credentials)) {
         // Nothing to be done.
         return;
      }

      if (wafSettingsOrLog("not setting credentials.").isPresent()) {
         AirlockControlCookie cookie = new AirlockControlCookie();
         cookie.replaceCredentials(credentials);
         addControlCookieToResponse(cookie);
      }
   }

   @Override
   public void addRequestHeader(String name, String value, List<String> mappings) {
      if (wafSettingsOrLog("not setting request header.").isPresent()) {
         // Uses a header-specific cookie built with the configured control cookie name. Because it
         // bypasses addControlCookieToResponse, it is neither deduplicated nor written to the
         // signing log.
         HttpHeaderIdentityPropagator.AddHeaderControlCookie cookie =
            new HttpHeaderIdentityPropagator.AddHeaderControlCookie(this.wafSettings.get().get().getControlCookieName());
         cookie.addHeaderInfo(name, value, mappings);
         this.response.get().addCookie(cookie.getAirlockControlCookie().get());
      }
   }

   @Override
   public void forceNewSessionId() {
      if (wafSettingsOrLog("not forcing new session id.").isPresent()) {
         AirlockControlCookie cookie = new AirlockControlCookie();
         cookie.forceNewSessionId();
         addControlCookieToResponse(cookie);
      }
   }

   @Override
   public void terminateGSIDs(List<String> gsids) {
      // The WAF check runs before the empty-list check, so with no WAF configured only the WAF
      // message is logged, even for an empty list.
      if (wafSettingsOrLog("not terminating any sessions.").isPresent()) {
         if (gsids.isEmpty()) {
            LOG.debug("List of GSIDs is empty, not terminating any sessions.");
            return;
         }

         AirlockControlCookie cookie = new AirlockControlCookie();
         // All GSIDs go into a single cookie, one terminate instruction per entry.
         gsids.forEach(cookie::terminateGSID);
         addControlCookieToResponse(cookie);
      }
   }

   @Override
   public void setAuditToken(String auditToken) {
      if (wafSettingsOrLog("No WAF configured, cannot set audit token").isPresent()) {
         AirlockControlCookie cookie = new AirlockControlCookie();
         cookie.setAuditToken(auditToken);
         addControlCookieToResponse(cookie);
      }
   }

   @Override
   public void addOneShotWorkflowAction(OneShotWorkflowAction action) {
      AirlockControlCookie cookie = new AirlockControlCookie();
      // Any value other than CONTINUE, including null, produces a final-response instruction.
      if (action == OneShotWorkflowAction.CONTINUE) {
         cookie.authFlowContinue();
      } else {
         cookie.authFlowFinalResponse();
      }
      addControlCookieToResponse(cookie);
   }

   private void addControlCookieToResponse(AirlockControlCookie cookie) {
      // Equality is decided by AirlockControlCookie itself. The cookie is recorded only after it
      // has been added, so a skipped duplicate changes nothing.
      if (this.alreadyAddedCookies.get().contains(cookie)) {
         LOG.debug("Not Setting Airlock control cookie since it is already present: " + cookie.getCookieValue());
      } else {
         this.response.get().addCookie(cookie.getControlCookie(this.wafSettings.get().get().getControlCookieName()));
         this.alreadyAddedCookies.get().add(cookie);
         // Only cookies actually written reach the signing logger; skipped duplicates appear in
         // the debug log instead.
         logCookieValue(cookie);
      }
   }

   private void logCookieValue(AirlockControlCookie cookie) {
      this.signingLogger.log(String.format("Setting Airlock control cookie (value): %s", cookie.getCookieValue()));
   }

   /**
    * Returns the provider's settings unchanged. The message is logged, prefixed with "No WAF
    * configured, ", only when they are absent.
    */
   private Optional<WafSettings> wafSettingsOrLog(String logMessage) {
      if (this.wafSettings.get().isEmpty()) {
         LOG.debug("No WAF configured, " + logMessage);
      }

      return this.wafSettings.get();
   }
}
