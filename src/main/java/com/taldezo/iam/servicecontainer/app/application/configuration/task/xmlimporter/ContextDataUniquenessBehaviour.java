/*
 * Decides whether a user may still be stored once a string context field's uniqueness constraint
 * has been violated during import. Each constant overrides canStoreUser. IGNORE_ATTRIBUTE keeps
 * the user unless the field is required, IGNORE_USER always skips the user, and ABORT throws
 * XmlFileImportAbort to stop the import.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task.xmlimporter;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;

@SuppressWarnings("PMD.LoggerIsNotStaticFinal")
public enum ContextDataUniquenessBehaviour {

	IGNORE_ATTRIBUTE {
		@Override
		public boolean canStoreUser(String loginName, String contextDataKey, boolean isRequired) {
			// A required field cannot be left out, so the whole user is skipped instead of being
			// kept without it.
			if (isRequired) {
				LOG.warn(LogTypes.SERVER_INFO_SYS,
						String.format("Unique constraint on required context field '%s' violated. Skipping import of user '%s'.",
								contextDataKey, loginName));
				return false;
			} else {
				LOG.warn(LogTypes.SERVER_INFO_SYS,
						String.format("Unique constraint on context field '%s' violated. Ignoring field for user '%s'.",
								contextDataKey, loginName));
				return true;
			}
		}
	},

	IGNORE_USER {
		@Override
		public boolean canStoreUser(String loginName, String contextDataKey, boolean isRequired) {
			LOG.warn(LogTypes.SERVER_INFO_SYS,
					String.format("Unique constraint on context field '%s' violated. Skipping import of user '%s'.",
							contextDataKey, loginName));
			return false;
		}
	},

	ABORT {
		@Override
		public boolean canStoreUser(String loginName, String contextDataKey, boolean isRequired) {
			throw new XmlFileImportAbort(
					String.format("Unique constraint on context field '%s' for user '%s' violated.",
							contextDataKey, loginName));
		}

	};

	private static final ELogger LOG = ELoggerFactory.getLogger(ContextDataUniquenessBehaviour.class);

	/**
	 * Returns true if the user can be kept despite the clash and false if the user is skipped;
	 * throws XmlFileImportAbort if the import must stop.
	 */
	public abstract boolean canStoreUser(String loginName, String contextDataKey, boolean isRequired) throws XmlFileImportAbort;
}
