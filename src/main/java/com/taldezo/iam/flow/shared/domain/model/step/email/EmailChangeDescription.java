/*
 * Describes a pending change to an email address as a flow attribute: either a new address or a
 * removal, held as an optional. Merging keeps only the newer attribute's value, and mapify and
 * demapify convert it to and from a key-value map stored under a single key.
 */
package com.taldezo.iam.flow.shared.domain.model.step.email;

import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.base.api.domain.model.email.EmailAddress;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.shared.api.domain.model.session.ChangeDescriptionFlowAttribute;

import lombok.AllArgsConstructor;
import lombok.Value;

import java.util.Optional;

/**
 * Private constructor, so instances come only from of, remove or demapify.
 */
@AllArgsConstructor(access = PRIVATE)
@Value
public class EmailChangeDescription implements ChangeDescriptionFlowAttribute<EmailChangeDescription> {

    private static final String EMAIL_KEY = "email";

    /**
     * Empty means the address is being removed; a present value is the new address.
     */
    Optional<EmailAddress> emailAddress;

    public static EmailChangeDescription of(EmailAddress email) {
        return new EmailChangeDescription(Optional.of(email));
    }

    public static EmailChangeDescription remove() {
        return new EmailChangeDescription(Optional.empty());
    }

    public String description() {
        return "Email Change";
    }

    @Override
    public EmailChangeDescription mergeWith(EmailChangeDescription newAttribute) {
        // The current value is ignored, so for example of(a) merged with remove() yields a
        // removal, and merged with of(b) yields of(b).
        return newAttribute.getEmailAddress()
                .map(EmailChangeDescription::of)
                .orElseGet(EmailChangeDescription::remove);
    }

    /**
     * A removal is stored as a missing key. On demapify, a missing key or an unparsable value
     * comes back as a removal.
     */
    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .putIfPresent(EMAIL_KEY, emailAddress.map(EmailAddress::value))
                .build();
    }

    public static EmailChangeDescription demapify(MapifiedValues values) {
        return new EmailChangeDescription(values.<String>getOptional(EMAIL_KEY).flatMap(EmailAddress::emailAddress));
    }

}
