/*
 * Carries no ModuleForConfig annotation, so it is not tied to a config class and binds the
 * processor unconditionally whenever installed.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.log.processor.LogMessageProcessor;
import com.taldezo.iam.login.rest.infrastructure.logger.RepresentationLogMessageProcessor;
import com.google.inject.PrivateModule;

/**
 * LoginAppRest module binding the {@link LogMessageProcessor} to the
 * {@link RepresentationLogMessageProcessor}.
 */
public class LoginLogMessageProcessorModule extends PrivateModule {

	@Override
	protected void configure() {
		bind(LogMessageProcessor.class).to(RepresentationLogMessageProcessor.class);
		// Exposing the interface is what lets other modules inject it.
		expose(LogMessageProcessor.class);
	}
}
