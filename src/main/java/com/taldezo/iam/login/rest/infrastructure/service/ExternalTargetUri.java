/*
 * Supplies one configured URI as the target for flow redirects, plain redirects and links. Every
 * call reads the URI from its provider, runs it through the transformation processor and returns
 * its string form. If the processor vetoes the transformation, the untransformed URI is returned
 * instead. All three interface methods end in the same private helper, so they yield the same
 * value for the same configuration and processor.
 */
package com.taldezo.iam.login.rest.infrastructure.service;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.location.transform.TransformationResult;
import com.taldezo.iam.common.domain.model.transform.TransformationProcessor;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.ui.infrastructure.service.FlowRedirectTarget;
import com.taldezo.iam.flow.ui.infrastructure.service.LinkTarget;
import com.taldezo.iam.flow.ui.infrastructure.service.RedirectTarget;
import com.taldezo.iam.login.rest.application.configuration.ExternalTargetUriConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

import java.net.URI;

/**
 * Default and external target URI for the UI bundle that redirects to an external platform.
 */
@LogicForConfig(ExternalTargetUriConfig.class)
public class ExternalTargetUri implements FlowRedirectTarget, RedirectTarget, LinkTarget {

	private static final ELogger LOG = ELoggerFactory.getLogger(ExternalTargetUri.class);

	private final Provider<URI> targetUri;
	private final Provider<TransformationProcessor<URI>> processor;

	@Inject
	@Builder
	public ExternalTargetUri(Provider<URI> targetUri, Provider<TransformationProcessor<URI>> processor) {
		this.targetUri = targetUri;
		this.processor = processor;
	}

	/**
	 * The flow id is not read, so the target is the same whichever flow is redirecting.
	 */
	@Override
	public String getRedirectTargetUrl(FlowId flowId) {
		return getExternalTargetUri();
	}

	@Override
	public String getLinkUrl() {
		return getExternalTargetUri();
	}

	@Override
	public String getTarget() {
		// Passes null as the flow id, which getRedirectTargetUrl never reads.
		return getRedirectTargetUrl(null);
	}

	private String getExternalTargetUri() {
		return transform(targetUri.get()).toString();
	}

	private URI transform(URI uri) {
		TransformationResult<URI> result = processor.get().transformToResult(uri);
		// On a veto, the processor's value is discarded and the raw URI is taken from the provider
		// again. For example, a vetoed rewrite of the configured URI yields the configured URI
		// unchanged.
		if (result.isVeto()) {
			return targetUri.get();
		}
		return result.getValue();
	}
}
