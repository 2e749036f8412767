/*
 * Resolves a SAML2 metaAlias by first reading it from the request path through
 * MetaAliasFromRequestUriSupplier. Only when the path yields nothing does it fall back to the
 * first entry of a list obtained from the injected supplier. The supplier is called again on each
 * fallback, not at construction, so the list reflects what it returns at request time. One leading
 * slash is stripped from the chosen alias. A null or empty list raises FailureException instead of
 * returning an empty Optional.
 */
package com.taldezo.iam.login.app.misc.servlet.filter.saml2;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.saml2.domain.model.logging.Saml2LogTypes;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Strings;

/**
 * Provides the metaAlias from the request URI or, if there is none, the first metaAlias available locally on this server. If more than one SAML2
 * service provider exists, the 'first' one in the supplied list is chosen.
 */
public final class FirstConfiguredMetaAliasSupplier implements MetaAliasSupplier {

	private static final ELogger LOG = ELoggerFactory.getLogger(FirstConfiguredMetaAliasSupplier.class);

	private final Supplier<List<String>> localMetaAliases;

	@Override
	public Optional<String> metaAlias(HttpServletRequest request) {
		// Optional.or runs the lambda only when the path gave no alias, so the local list is read,
		// and may throw, only in that case.
		return new MetaAliasFromRequestUriSupplier().metaAlias(request)
		    .or(() -> Optional.of(getFirstConfiguredMetaAlias()));
	}

	private String getFirstConfiguredMetaAlias() {
		List<String> spMetaAliases = localMetaAliases.get();
		if (CollectionUtils.isNotEmpty(spMetaAliases)) {
			// With aliases ["/sp1", "/sp2"] this yields "sp1" and logs the info message below,
			// because the list has more than one entry.
			String metaAlias = Strings.CS.removeStart(spMetaAliases.getFirst(), "/");
			if (spMetaAliases.size() > 1) {
				LOG.info("Assuming 'first' configured metaAlias " + LogUtil.quote(metaAlias)
				    + " even though there are multiple SPs configured. Consider explicitly adding the correct metaAlias to the URL.");
			}
			return metaAlias;
		} else {
			// Failing here aborts the request, because no alias means no endpoint can be chosen.
			LOG.warn(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, "Unable to find any local service provider");
			throw new FailureException("Unable to find any local service provider");
		}
	}

	@SuppressFBWarnings(justification = "generated code")
	public FirstConfiguredMetaAliasSupplier(Supplier<List<String>> localMetaAliases) {
		this.localMetaAliases = localMetaAliases;
	}

}
