/*
 * Declares the four values every connect-style modification carries and one shared check that they
 * are present. Implementations call the check from their own validate and may add further rules
 * after it.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.modification.connect;

import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.modification.Modification;

public interface ConnectModification extends Modification {

	String source();

	String destination();

	String destinationType();

	String property();

	/**
	 * The checks run in order source, destination, destinationType, property, and the first null
	 * one throws, so each call reports at most one missing parameter. modificationToken names the
	 * modification in the message.
	 */
	default void validateConnectModification(String modificationToken) throws ConfigReader.ConfigLoaderException {
		if (source() == null) {
			throw new ConfigReader.ConfigLoaderException(exceptionMessageForMissingProperty(modificationToken, "source"));
		}

		if (destination() == null) {
			throw new ConfigReader.ConfigLoaderException(exceptionMessageForMissingProperty(modificationToken, "destination"));
		}

		if (destinationType() == null) {
			throw new ConfigReader.ConfigLoaderException(exceptionMessageForMissingProperty(modificationToken, "destinationType"));
		}

		if (property() == null) {
			throw new ConfigReader.ConfigLoaderException(exceptionMessageForMissingProperty(modificationToken, "property"));
		}
	}
}
