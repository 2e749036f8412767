package com.taldezo.iam.admin.application.service.token.generic;

import com.taldezo.iam.admin.application.configuration.generic.GenericTokenControllerConfig;
import com.taldezo.iam.admin.domain.model.token.generic.GenericTokenIdentifier;
import com.taldezo.iam.admin.domain.model.token.generic.GenericTokenUi;
import com.taldezo.iam.admin.domain.model.user.UserSpecificSettings;
import com.taldezo.iam.admin.domain.service.token.generic.GenericTokenUiFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Provides the {@link GenericTokenUi} of generic token controllers.
 *
 */
public final class GenericTokenUiService {

   /**
    * Both providers are resolved on each lookup rather than at construction, so every call sees
    * the settings in effect at that time.
    */
   private final Provider<UserSpecificSettings> userSpecificSettings;
   private final Provider<GenericTokenUiFactory> factory;

   /**
    * Constructor for the {@link GenericTokenUiService}.
    *
    * @param userSpecificSettings the provider for the {@link UserSpecificSettings}
    * @param factory the {@link GenericTokenUiFactory}
    */
   @Inject
   public GenericTokenUiService(Provider<UserSpecificSettings> userSpecificSettings, Provider<GenericTokenUiFactory> factory) {
      this.userSpecificSettings = userSpecificSettings;
      this.factory = factory;
   }

   /**
    * Gets the {@link GenericTokenUi} for the {@link UserSpecificSettings}, or no UI.
    *
    * @param identifier the identifier of the token controller
    * @return an optional GenericTokenUi
    */
   public Optional<GenericTokenUi> getUserSpecificGenericTokenUi(GenericTokenIdentifier identifier) {
      // Get all TokenControllers from the user specific settings,
      // check if they contain the given id, check if they correspond to GenericTokenControllerConfig,
      // and try to find his UI
      return userSpecificSettings.get().getTokenControllers().stream()
                                 .filter(controller -> controller.getTokenControllerId().equals(identifier.id()))
                                 .findFirst()
                                 .filter(GenericTokenControllerConfig.class::isInstance)
                                 .map(GenericTokenControllerConfig.class::cast)
                                 .flatMap(this::getUi);
   }

   /**
    * Returns empty when the config has no controller UI. The max count and the enabled property
    * are applied only to a UI that exists. Callers only reach this for the first controller whose
    * id matches; if that one is not a generic config, the result is empty even if a later one
    * would match.
    */
   private Optional<GenericTokenUi> getUi(GenericTokenControllerConfig config) {
      //Extract generic properties
      Optional<String> enabledProperty = config.getTokenEndpoint().getTokenRepository().getEnabledProperty();
      // The max token count is always copied onto the UI. The enabled property is set only when
      // the repository defines one; otherwise the builder's existing value is kept.
      int maxTokenCount = config.getTokenEndpoint().getTokenRepository().getMaxTokensPerUser();

      // Get the UI class for the token
      Optional<GenericTokenUi> tokenUi = config.genericTokenControllerUi().map(tokenControllerUi -> factory.get().getUiFor(tokenControllerUi));

      // Set max token value
      Optional<GenericTokenUi> tokenUiWithMaxTokenCount = tokenUi.map(ui->ui.toBuilder().maxTokenCount(maxTokenCount).build());

      // Set enabled property
      return enabledProperty.map(property ->
            tokenUiWithMaxTokenCount.map(ui->ui.toBuilder().enabledProperty(property).build()))
            .orElse(tokenUiWithMaxTokenCount);

   }

}
