/*
 * Declares a factory that turns a generic token controller UI configuration into the
 * GenericTokenUi it describes.
 */
package com.taldezo.iam.admin.domain.service.token.generic;

import com.taldezo.iam.admin.application.configuration.generic.ui.GenericTokenControllerUiConfig;
import com.taldezo.iam.admin.domain.model.token.generic.GenericTokenUi;

public interface GenericTokenUiFactory {

    GenericTokenUi getUiFor(GenericTokenControllerUiConfig uiConfig);
}
