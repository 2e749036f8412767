package com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

import java.util.List;

/**
 * SPI implementation that can be called by the XML importer in order to import token certificate data as well.
 */
public interface TokenImportHandler {

    /**
     * Import all tokens that are provided in the XML for the specified persistent user.
     *
     * @param persistentUser
     *            The persistent user for which the token should be imported.
     * @param tokens
     *            tokens defined in the XML file
     * @param isUserNew
     *            true if the user did not exist before this import, false otherwise
     */
    void handleTokens(PersistentUser persistentUser, List<XMLInfo> tokens,
            boolean isUserNew);
}
