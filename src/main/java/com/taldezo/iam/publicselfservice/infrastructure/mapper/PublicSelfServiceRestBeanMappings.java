/*
 * Registers the Orika mappings that turn flow-domain results and authentication challenges into
 * the public self-service REST transfer objects. The constructor applies every mapping to the
 * given factory in one pass, so mappers from that factory know these types only after an instance
 * has been built. Most entries are class maps that rename or flatten properties, and some also
 * copy the remaining same-named properties. The Cronto and FIDO challenges go through custom
 * converters that build the transfer objects by hand.
 */
package com.taldezo.iam.publicselfservice.infrastructure.mapper;

import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed;
import com.taldezo.iam.core.misc.impl.authen.cronto.CrontoPushDeviceChoice;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.Airlock2FAOfflineQrCodeChallenge;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoAuthChallenge;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoPushDevice;
import com.taldezo.iam.keymanagementservice.domain.model.KmsPublicE2eEncryptionInformation;
import com.taldezo.iam.keymanagementservice.infrastructure.transfer.response.KmsPublicE2eEncryptionInformationData;
import com.taldezo.iam.publicselfservice.api.infrastructure.transfer.response.PublicSelfServiceFlowResultData;
import com.taldezo.iam.publicselfservice.domain.model.step.SecretQuestionsIdentityVerificationStep;
import com.taldezo.iam.publicselfservice.infrastructure.mapper.converter.FidoApprovalChallengeConverter;
import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceAirlock2FAOfflineChallengeData;
import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceCrontoChallengeData;
import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceCrontoPushDeviceData;
import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceMtanTokenData;
import com.taldezo.iam.publicselfservice.infrastructure.transfer.PublicSelfServiceSecretQuestionsChallengeData;

import ma.glasnost.orika.CustomConverter;
import ma.glasnost.orika.MapperFactory;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.metadata.Type;
import ma.glasnost.orika.metadata.TypeFactory;

public class PublicSelfServiceRestBeanMappings {

  public PublicSelfServiceRestBeanMappings(MapperFactory factory) {
    configureAll(factory);
  }

  private void configureAll(MapperFactory factory) {

    configureFlowResultData(factory);
    configureSecretQuestions(factory);
    configureMtanTokenDataForMtanChoice(factory);
    configureCrontoPushDeviceChoiceData(factory);
    configureAirlock2FAChallengeData(factory);

    // Cronto challenges skip class maps, and the converter below builds the whole transfer object.
    factory.getConverterFactory().registerConverter(new CrontoChallengeConverter());
    configureKmsPublicE2eEncryptionInformation(factory);
    factory.getConverterFactory().registerConverter(new FidoApprovalChallengeConverter());
  }

  private static void configureFlowResultData(MapperFactory factory) {
    // Reads nextStep through an accessor method named nextStep, using Orika's {getter} syntax,
    // instead of a getNextStep getter. No other property is copied because byDefault is not
    // called.
    factory
        .classMap(FlowResult.class, PublicSelfServiceFlowResultData.class)
        .field("nextStep:{nextStep}", "nextStep")
        .register();
  }

  private static void configureSecretQuestions(MapperFactory factory) {
    // Uses the same accessor-method form for questions, and this is the only property mapped.
    factory
        .classMap(
            SecretQuestionsIdentityVerificationStep.SecretQuestions.class,
            PublicSelfServiceSecretQuestionsChallengeData.class)
        .field("questions:{questions}", "questions")
        .register();
  }

  private static void configureMtanTokenDataForMtanChoice(MapperFactory factory) {
    // Renames maskedPhoneNumber to number and preSelected to defaultNumber, then byDefault copies
    // the remaining properties whose names match on both sides.
    factory
        .classMap(
            AuthenticationFailed.MtanChoiceToken.class, PublicSelfServiceMtanTokenData.class)
        .field("maskedPhoneNumber", "number")
        .field("preSelected", "defaultNumber")
        .byDefault()
        .register();
  }

  private static void configureCrontoPushDeviceChoiceData(MapperFactory factory) {
    // Maps preSelected to defaultDevice, and byDefault copies every other same-named property.
    factory
        .classMap(
            CrontoPushDeviceChoice.class, PublicSelfServiceCrontoPushDeviceData.class)
        .field("preSelected", "defaultDevice")
        .byDefault()
        .register();
  }

  private static void configureAirlock2FAChallengeData(MapperFactory factory) {
    // Flattens a nested path, copying only the encodedImage of the source's challengeImage into
    // the flat challengeImage field. Nothing else is mapped.
    factory
        .classMap(
            Airlock2FAOfflineQrCodeChallenge.class,
            PublicSelfServiceAirlock2FAOfflineChallengeData.class)
        .field("challengeImage.encodedImage", "challengeImage")
        .register();
  }

  /**
   * Converts Cronto challenges by hand. An absent secure channel challenge becomes the placeholder
   * "-", and each push device goes through mapPushDevice in list order.
   */
  private static final class CrontoChallengeConverter
      extends CustomConverter<
          CrontoAuthChallenge, PublicSelfServiceCrontoChallengeData> {
    @Override
    public PublicSelfServiceCrontoChallengeData convert(
        CrontoAuthChallenge source,
        Type<? extends PublicSelfServiceCrontoChallengeData> destinationType,
        MappingContext mappingContext) {
      return PublicSelfServiceCrontoChallengeData.builder()
          .challengeImage(source.getBase64Cryptogram())
          .secureChannelChallenge(source.getSecureChannelChallenge().orElse("-"))
          .onlineValidation(source.isOnlineValidation())
          .pushed(source.isPushed())
          .pushDevices(
              source.getPushDevices().stream()
                  .map(PublicSelfServiceRestBeanMappings::mapPushDevice)
                  .toList())
          .build();
    }

    // Also accepts conversions where the destination is requested as plain Object.
    @Override
    public boolean canConvert(Type<?> sourceType, Type<?> destinationType) {
      final Type<Object> objectType = TypeFactory.valueOf(Object.class);
      final Type<PublicSelfServiceCrontoChallengeData> publicSelfServiceCrontoChallengeDataType =
          TypeFactory.valueOf(PublicSelfServiceCrontoChallengeData.class);

      // sourceType is the source type held by CustomConverter, and the source must equal it
      // exactly, so a subclass of CrontoAuthChallenge does not match.
      return this.sourceType.equals(sourceType)
          && (destinationType.equals(objectType)
              || destinationType.equals(publicSelfServiceCrontoChallengeDataType));
    }
  }

  /**
   * Copies the device id unchanged, and an absent label or platform becomes null rather than a
   * placeholder.
   */
  private static PublicSelfServiceCrontoChallengeData.CrontoPushDeviceData mapPushDevice(
      CrontoPushDevice crontoPushDevice) {
    return PublicSelfServiceCrontoChallengeData.CrontoPushDeviceData.builder()
        .id(crontoPushDevice.id())
        .label(crontoPushDevice.label().orElse(null))
        .platform(crontoPushDevice.platform().orElse(null))
        .build();
  }

  private static void configureKmsPublicE2eEncryptionInformation(MapperFactory factory) {
    // Copies every property whose name matches between the domain and transfer encryption
    // information, with no renames.
    factory
        .classMap(
            KmsPublicE2eEncryptionInformation.class, KmsPublicE2eEncryptionInformationData.class)
        .byDefault()
        .register();
  }
}
