/*
 * Binds LogMessageProcessor to the no-op NopLogMessageProcessor and exposes only that interface,
 * so every injection of it in the admin app gets the no-op implementation.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.shared;

import com.taldezo.iam.log.processor.LogMessageProcessor;
import com.taldezo.iam.log.processor.NopLogMessageProcessor;
import com.google.inject.PrivateModule;

/**
 * Module for injection of {@link LogMessageProcessor} to adminapp
 */
public final class AdminLogMessageProcessorModule extends PrivateModule {
	@Override
	protected void configure() {
		bind(LogMessageProcessor.class).to(NopLogMessageProcessor.class);
		// Without this expose the binding would stay private to this module.
		expose(LogMessageProcessor.class);
	}
}
