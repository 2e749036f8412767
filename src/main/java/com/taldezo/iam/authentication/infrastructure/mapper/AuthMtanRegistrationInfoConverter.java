/*
 * Converts a set of user data item descriptions into mTAN registration data by picking out the
 * items named number and label. The number item is mandatory and its absence raises
 * FailureException; the label item is optional, and without it the result carries a null label.
 * findInfo does the lookup by exact name.
 */
package com.taldezo.iam.authentication.infrastructure.mapper;

import com.taldezo.iam.authentication.infrastructure.transfer.response.AuthenticationMtanRegistrationTokenInformationData;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.flow.shared.api.domain.model.item.info.UserDataItemInfo;
import com.taldezo.iam.flow.shared.domain.model.item.UserDataItemsInfo;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Stream;

import ma.glasnost.orika.CustomConverter;
import ma.glasnost.orika.MappingContext;
import ma.glasnost.orika.metadata.Type;

public final class AuthMtanRegistrationInfoConverter
        extends CustomConverter<UserDataItemsInfo, AuthenticationMtanRegistrationTokenInformationData> {

    @Override
    public AuthenticationMtanRegistrationTokenInformationData convert(UserDataItemsInfo source,
            Type<? extends AuthenticationMtanRegistrationTokenInformationData> destinationType, MappingContext mappingContext) {

        Collection<UserDataItemInfo<?>> elements = source.getElements();

        UserDataItemInfo<String> numberInfo = findInfo(elements, "number")
                .orElseThrow(() -> new FailureException("No number user data item information provided"));

        Optional<UserDataItemInfo<String>> labelInfo = findInfo(elements, "label");
        // A missing label item, or one without a required flag, counts as not required.
        boolean labelInfoRequirement = labelInfo.flatMap(UserDataItemInfo::getRequired).orElse(false);

        var number = new AuthenticationMtanRegistrationTokenInformationData.AuthenticationMtanRegistrationTokenNumberData(
                        numberInfo.getCurrentValue().orElse(null));
        // Current values that are absent become null, both for the number and for a present label.
        var label = labelInfo.map(info -> new AuthenticationMtanRegistrationTokenInformationData.AuthenticationMtanRegistrationTokenLabelData(
                labelInfo.flatMap(UserDataItemInfo::getCurrentValue).orElse(null),
                labelInfoRequirement)).orElse(null);
        return new AuthenticationMtanRegistrationTokenInformationData(number, label);
    }

    @SuppressWarnings("unchecked")
    private Optional<UserDataItemInfo<String>> findInfo(Collection<UserDataItemInfo<?>> elements, String key) {
        // Returns the first element whose name equals the key, in the collection's iteration
        // order; the cast to a String item is unchecked because of erasure and cannot fail here.
        return elements.stream().filter(info -> info.getName().equals(key)).flatMap(
                    info -> Stream.of((UserDataItemInfo<String>) info)).findFirst();
    }

}
