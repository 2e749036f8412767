/*
 * Fetches CRLs for HTTP locations and keeps a persisted copy through a pluggable persister. obtain
 * returns empty for any location not starting with the lowercase prefix http and serves the
 * persisted copy while it is not expired. Otherwise it asks the location's override obtainer, or
 * the default one when none is mapped, and persists whatever it got. A failed persist is logged
 * and does not change the returned result.
 */
package com.taldezo.iam.core.misc.impl.cert.crl;

import com.taldezo.iam.core.misc.impl.cert.crl.MultiIssuerCRLChecker.CRLObtainer;
import com.taldezo.iam.core.misc.impl.cert.crl.MultiIssuerCRLChecker.MedusaX509CRL;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import lombok.Builder;

import org.apache.commons.lang3.Strings;

/**
 * Obtains a CRL from a HTTP(S) location, and stores a persisted version of the CRL. A configured persister persists this CRL
 * for faster access after a server start. When obtaining the CRL, a two level obtainer mechanism is used. Only if no special
 * obtainer is specified, the default obtainer for the location is used.
 */
@Plugin(description = "This obtains a CRL by calling other obtainers. Optionally, there is a configuration for every CRL "
        + "URL possible, but without a configuration the default obtainer is used. To improve performance and to help reduce"
        + " bottlenecks upon startup, CRL can be persisted (e.g. in a file).\nOnly CRL located at HTTP(s) URLs are considered.", displayName = "Configurable HTTP CRL Obtainer")
public class MultiIssuerConfigurableHTTPCrlObtainer implements CRLObtainer {

    private static final ELogger LOG = ELoggerFactory.getLogger(MultiIssuerConfigurableHTTPCrlObtainer.class);

    /**
     * Consulted before every download and written after every successful one, so it must be
     * non-null.
     */
    @PluginProperty(
            description = "Persists the CRL in a cache for faster access after a server (re-)start.",
            optional = true,
            defaultValue = NoCRLPersister.class)
    private MedusaCRLPersister cachePersister;

    @PluginProperty(
            description = "The obtainer that is used by default (if no special obtainer is configured for that URL).",
            optional = true,
            defaultValue = CrlHTTPObtainer.class)
    private CRLObtainer defaultObtainer;

    /**
     * Looked up by exact URL string, so a location differing in case or trailing slash falls
     * through to defaultObtainer; the map itself must be non-null.
     */
    @PluginMapProperty(
            description = "A map of URLs to obtainers. Whenever the CRL at the given URL is accessed the defined"
                    + " obtainer is used instead of the default obtainer.",
            optional = true)
    private Map<String, CRLObtainer> overwritingObtainers;

    public interface MedusaCRLPersister {

        void persist(String url, MedusaX509CRL crl) throws IOException;

        /**
         * Loads a CRL for an URL.
         *
         * @return Cached CRL
         */
        Optional<MedusaX509CRL> load(String url);
    }

    public MultiIssuerConfigurableHTTPCrlObtainer() {}

    /**
     * @param cachePersister to persist obtained CRLs
     * @param overwritingObtainers special obtainers for specific locations
     * @param defaultObtainer default obtainer
     */
    @Builder
    public MultiIssuerConfigurableHTTPCrlObtainer(
            MedusaCRLPersister cachePersister,
            CRLObtainer defaultObtainer,
            Map<String, CRLObtainer> overwritingObtainers) {
        this.cachePersister = cachePersister;
        this.defaultObtainer = defaultObtainer;
        this.overwritingObtainers = overwritingObtainers;
    }

    /**
     * Obtains a CRL from an URL, using the persisted CRL while it is not expired.
     *
     * @param url is the download location of the CRL
     * @return CRL or empty if it cannot be obtained
     */
    @Override
    public Optional<MedusaX509CRL> obtain(String url) {
        // Case-sensitive and null-tolerant: a null url, or one starting with HTTP or ldap, yields
        // empty without touching the persister, while https passes.
        if (!Strings.CS.startsWith(url, "http")) {
            return Optional.empty();
        }
        Optional<MedusaX509CRL> crl = cachePersister.load(url);
        // Only expiry decides here; isUpdateAvailable is not consulted.
        if (crl.isPresent() && !crl.get().isExpired()) {
            LOG.debug("CRL from " + url + " found in cache and still valid.");
            return crl;
        }

        LOG.debug("Trying to obtain CRL from " + url);
        Optional<MedusaX509CRL> result = callDelegateObtainer(url);
        // An empty result is not persisted, so the previous persisted copy, even if expired, is
        // what the next call finds.
        result.ifPresent(obtainedCrl -> persistNewCRL(url, obtainedCrl));
        return result;
    }

    private void persistNewCRL(String url, MedusaX509CRL crl) {
        try {
            cachePersister.persist(url, crl);
        } catch (IOException e) {
            // The failure is only logged; the freshly obtained CRL is still returned by obtain.
            LOG.error(LogTypes.RESOURCE_NOT_FOUND, "cannot write to cache", e);
        }
    }

    private Optional<MedusaX509CRL> callDelegateObtainer(String url) {
        // An override takes precedence over defaultObtainer, and its empty result is returned
        // without falling back.
        CRLObtainer overwrittenObtainer = overwritingObtainers.get(url);
        if (overwrittenObtainer != null) {
            LOG.debug("Using overwritten obtainer for CRL from " + url);
            return overwrittenObtainer.obtain(url);
        }
        LOG.debug("Calling default obtainer for CRL from " + url);
        return defaultObtainer.obtain(url);
    }
}
