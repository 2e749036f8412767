/*
 * Declares the read-only settings that the XML import command handlers consult. These cover
 * attribute-to-context mappings, data transformers, required attributes, uniqueness checks, token
 * handlers keyed by name, the user store, the username generator and the error-handling switches.
 * Implementations supply the values; the interface itself only declares getters.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task.xmlimporter;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.core.domain.model.user.UserIdentityGenerator;
import com.taldezo.iam.core.misc.util.datatransformer.DataTransformer;
import com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter.TokenImportHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Configuration parameters used by the XML import command handlers.
 */
public interface XmlFileImportCommandHandlerConfig {
	String getUserNotLockedAttribute();

	List<XmlFileImporterTask.ContextMapping> getMappingXmlToContext();

	List<DataTransformer> getContextDataTransformers();

	boolean isAbortImportOnTransformerError();

	String getUsernamePattern();

	Set<String> getRequiredUserInfoAttributes();

	List<String> getUserIdentifiers();

	Map<String, TokenImportHandler> getTokenHandlerMapping();

	UserStore getUserStore();

	UserIdentityGenerator getUsernameGenerator();

	boolean isPasswordOrderFlagForNewUsersEnabled();

	/**
	 * Each entry pairs a string context field with the ContextDataUniquenessBehaviour used when
	 * that field clashes.
	 */
	List<ContextDataUniquenessCheck> getContextDataUniquenessChecks();

	boolean isAllowDeletingContextData();

	boolean isLogDeleteNonExistingUserWarning();

	BehaviorUponError getGeneralErrorHandling();
}
