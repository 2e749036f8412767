/*
 * Stands in for both the maintenance-message lookup and its persistence without holding any state.
 * Every read builds a fresh message with a random validity window around the current time and the
 * same three fixed translations. Every write only inspects the message name and stores nothing.
 * The reserved names "nf" and "nu" make the methods throw NotFoundException or NotUniqueException,
 * so callers can exercise their error handling.
 */
package com.taldezo.iam.core.misc.impl.sysmessage;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.sysmessage.MaintenanceMessage;
import com.taldezo.iam.core.misc.sysmessage.MaintenanceMessagePersister;
import com.taldezo.iam.core.misc.sysmessage.MaintenanceMessageService;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.security.util.SeededSecureRandom;
import com.google.common.collect.ImmutableMap;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        description =
                "This is a stateless dummy plugin that implements both MaintenanceMessageService and"
                        + " MaintenanceMessagePersister extension points.<p/>"
                        + "<b>MaintenanceMessageService implementation</b>:<ul>"
                        + " <li>  <code>getMaintenanceMessage(Date date)</code>: returns a dummy message containing de/fr/en"
                        + " translations. This works for every location. </li>"
                        + "</ul>"
                        + "<p/>"
                        + "<b>MaintenanceMessagePersister implementation</b>:<ul>"
                        + " <li>  <code>getAllMaintenanceMessages(int maxMessages)</code>: returns <code>maxMessages</code> random"
                        + " messages with the location null. </li>"
                        + " <li>  <code>getMaintenanceMessageByName(String name)</code>: passing \"nf\" leads to a <code>NotFoundException</code>,"
                        + "   \"nu\" leads to a <code>NotUniqueException</code>, all other names will return a random message with the"
                        + "   given name. </li>"
                        + " <li>  <code>insertMaintenanceMessage(MaintenanceMessage message)</code>: Inserting a message with name \"nu\" leads"
                        + "   to a <code>NotUniqueException</code>, all other names are accepted. </li>"
                        + " <li>  <code>updateMaintenanceMessage(MaintenanceMessage message)</code>: Updating a message with name \"nf\" leads"
                        + "   to a <code>NotFoundException</code>, \"nu\" leads to a <code>NotUniqueException</code>, all other names are"
                        + "   accepted. </li>"
                        + " <li>  <code>deleteMaintenanceMessage(MaintenanceMessage message)</code>: Deleting a message with name \"nf\" leads"
                        + "   to a <code>NotFoundException</code>, \"nu\" leads to a <code>NotUniqueException</code>, all other names"
                        + "   are accepted. </li>"
                        + "</ul>")
@Builder
@NoArgsConstructor(access = AccessLevel.PUBLIC)
public class DummyMaintenanceMessagePersister
        implements MaintenanceMessageService, MaintenanceMessagePersister {

    // One generator shared by all instances; only generateRandomMessage draws from it, to pick the
    // two validity offsets.
    private static final Random PRNG = SeededSecureRandom.getInstance();
    // 86,400,000 ms; ten days is 864,000,000, which still fits in an int, so the nextInt bounds
    // below do not overflow.
    private static final int MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
    // Shared by every generated message; it can be shared because the bean's setTranslations
    // copies the entries into its own map.
    private static final Map<String, String> TRANSLATIONS =
            ImmutableMap.of(
                    "de",
                    "Dies ist eine Test-Wartungsnachricht (DummyMaintenanceMessagePersister)",
                    "en",
                    "This is a dummy maintenance message (DummyMaintenanceMessagePersister)",
                    "fr",
                    "Ceci est un message de maintenance factice (DummyMaintenanceMessagePersister)");

    // Any lookup, update, delete or insert of a message with this name throws NotFoundException.
    private static final String NAME_NOT_FOUND = "nf";
    // Any lookup, update, delete or insert of a message with this name throws NotUniqueException.
    private static final String NAME_NOT_UNIQUE = "nu";

    private static final String GENERATED_MESSAGE_NAME = "dummyMessage";

    // The date is ignored and the location is passed through unchanged, so every date and location
    // yields a message.
    @Override
    public MaintenanceMessage getMaintenanceMessage(Date date, String location) {
        return generateRandomMessage(GENERATED_MESSAGE_NAME, location);
    }

    @Override
    public void deleteMaintenanceMessage(MaintenanceMessage message)
            throws NotFoundException, NotUniqueException, PersisterException {
        // A null message fails here, but a message whose name is null passes both checks, because
        // equals is called on the constants.
        Objects.requireNonNull(message, "message must not be null");
        String name = message.getName();
        if (NAME_NOT_FOUND.equals(name)) {
            throw new NotFoundException();
        } else if (NAME_NOT_UNIQUE.equals(name)) {
            throw new NotUniqueException("");
        }
    }

    // Returns exactly two messages on every call, both with a null location, which the bean treats
    // as all locations.
    @Override
    public List<MaintenanceMessage> getAllMaintenanceMessages() {
        return List.of(
                generateRandomMessage("dummyMessage1", null),
                generateRandomMessage("dummyMessage2", null));
    }

    @Override
    public MaintenanceMessage getMaintenanceMessageByName(String name)
            throws NotFoundException, NotUniqueException, PersisterException {
        // Unlike the write methods, a null name is rejected here rather than falling through to a
        // generated message.
        Objects.requireNonNull(name, "name must not be null");
        if (NAME_NOT_FOUND.equals(name)) {
            throw new NotFoundException();
        } else if (NAME_NOT_UNIQUE.equals(name)) {
            throw new NotUniqueException("");
        }

        // Each call generates new dates, so two lookups of the same name return messages with
        // different validity windows.
        return generateRandomMessage(name, null);
    }

    @Override
    public void insertMaintenanceMessage(MaintenanceMessage message)
            throws NotUniqueException, PersisterException {
        Objects.requireNonNull(message, "message must not be null");
        String name = message.getName();
        // Insert also reacts to "nf", in the same way as update and delete.
        if (NAME_NOT_FOUND.equals(name)) {
            throw new NotFoundException();
        } else if (NAME_NOT_UNIQUE.equals(name)) {
            throw new NotUniqueException("");
        }
    }

    @Override
    public void updateMaintenanceMessage(MaintenanceMessage message)
            throws NotFoundException, NotUniqueException, PersisterException {
        Objects.requireNonNull(message, "message must not be null");
        String name = message.getName();
        if (NAME_NOT_FOUND.equals(name)) {
            throw new NotFoundException();
        } else if (NAME_NOT_UNIQUE.equals(name)) {
            throw new NotUniqueException("");
        }
    }

    // validity window spans up to ten days before and after now
    private static MaintenanceMessage generateRandomMessage(String name, String location) {
        long now = System.currentTimeMillis();
        // Each offset lies in the range 0 to 863,999,999 ms. This keeps validFrom at or before now
        // and validTo at or after now, so the bean constructor's check that validFrom is not after
        // validTo always passes. With both offsets at 0, both dates equal now, which is still
        // accepted.
        Date validFrom = new Date(now - PRNG.nextInt(MILLIS_PER_DAY * 10));
        Date validTo = new Date(now + PRNG.nextInt(MILLIS_PER_DAY * 10));
        // This constructor sets versionId to 0 and accessDate to the current time, and marks the
        // message active with the system available.
        MaintenanceMessageBean message =
                new MaintenanceMessageBean(name, true, true, validFrom, validTo, location);

        // The bean clears its own map and then copies these entries into it.
        message.setTranslations(TRANSLATIONS);
        return message;
    }
}
