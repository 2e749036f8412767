/*
 * Holds the GSS context of an unfinished SPNEGO handshake between access calls of the Kerberos
 * step. The context object is not put into the mapified values: mapify parks it in the HTTP
 * session and records only a flag, and demapify uses that flag to fetch it back. When the flag is
 * set but the HTTP session lacks the attribute, the restored session holds a supplier that throws
 * FailureException, so the failure only appears when the context is read.
 */
package com.taldezo.iam.authentication.domain.model.kerberos;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.application.dependency.injection.LegacyPluginInjectorFactory;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;

import jakarta.servlet.http.HttpSession;

import java.util.Optional;
import java.util.function.Supplier;

import org.ietf.jgss.GSSContext;

public class KerberosAuthStepSession implements StepSession, Mapifiable {
  private static final ELogger LOG = ELoggerFactory.getLogger(KerberosAuthStepSession.class);

  private static final String GSS_CONTEXT_ATTR = "KerberosGssContext";
  private static final String HAS_GSS_CONTEXT_KEY = "hasGssContext";

  // a Supplier defers the failure until use when an expected context is missing from the HTTP session
  private Optional<Supplier<GSSContext>> gssContextSupplier = Optional.empty();

  public void setGssContext(Optional<GSSContext> gssContext) {
    // Wraps the context in a constant supplier. An empty Optional clears it, after which mapify
    // writes a false flag and demapify ignores any attribute left in the HTTP session.
    gssContextSupplier = gssContext.map(context -> () -> context);
  }

  public Optional<GSSContext> getGssContext() {
    return gssContextSupplier.map(Supplier::get);
  }

  @Override
  public MapifiedValues mapify() {
    if (gssContextSupplier.isPresent()) {
      try {
        // Calling the supplier re-throws for a session restored without its context; that
        // FailureException is logged and dropped so mapify still returns the flag.
        httpSession()
            .setAttribute(GSS_CONTEXT_ATTR, gssContextSupplier.get().get());
      } catch (FailureException e) {
        LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, "Ignoring exception: " + e.getMessage());
      }
    }
    return MapifiedValuesBuilder.mapifiedValues()
        .put(HAS_GSS_CONTEXT_KEY, gssContextSupplier.isPresent())
        .build();
  }

  public static KerberosAuthStepSession demapify(MapifiedValues values) {
    KerberosAuthStepSession result = new KerberosAuthStepSession();

    // A false or missing context leaves the supplier empty, so getGssContext returns empty and the
    // next handshake starts fresh.
    if (values.getBoolean(HAS_GSS_CONTEXT_KEY)) {
      GSSContext gss = (GSSContext) httpSession()
          .getAttribute(GSS_CONTEXT_ATTR);

      if (gss != null) {
        result.gssContextSupplier = Optional.of(() -> gss);
      } else {
        result.gssContextSupplier = Optional.of(() -> {
          throw new FailureException("Expected to find GssContext but was empty. " +
                                     "Maybe because stateless IAM only supports 'one-shot' use-cases of " +
                                     "SPNEGO/Kerberos.");
        });
      }
    }

    return result;
  }

  private static HttpSession httpSession() {
    // Looked up from the injector on each use, because demapify is static and cannot rely on
    // injected fields.
    return LegacyPluginInjectorFactory.getInjector().getInstance(HttpSession.class);
  }

}
