/*
 * Manages maintenance messages for administrators: it reads, filters, sorts, creates, updates and
 * deletes them through a persister, converting between the admin domain model and the core
 * persistence model. Each write first checks the message with the create or update validator, then
 * persists it, and only after that writes a signed log entry naming the current administrator.
 * Persister exceptions are translated: NotUniqueException becomes EntityNotUniqueException,
 * NotFoundException becomes EntityNotFoundException (or an empty Optional in find), and any other
 * PersisterException becomes FailureException. Updates take partial parameters that are merged
 * over the stored message, which is loaded by name first.
 */
package com.taldezo.iam.admin.application.service.maintenancemessage;

import static com.taldezo.iam.base.misc.log.LogUtil.quote;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.domain.model.maintenancemessage.MaintenanceMessage;
import com.taldezo.iam.base.api.domain.model.exception.EntityNotFoundException;
import com.taldezo.iam.base.api.domain.model.exception.EntityNotUniqueException;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.misc.data.OptionalBoolean;
import com.taldezo.iam.base.misc.data.OptionalString;
import com.taldezo.iam.base.misc.data.OptionalValue;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.impl.sysmessage.MaintenanceMessageBean;
import com.taldezo.iam.core.misc.sysmessage.MaintenanceMessagePersister;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Value;

import org.apache.commons.beanutils.PropertyUtils;

@Builder
public class MaintenanceMessageService {

    /**
     * Matches 3 to 25 characters drawn from letters, digits, underscore and hyphen; for example
     * "db-upgrade" matches, while "ab" is too short.
     */
    public static final String MESSAGE_ID_PATTERN = "[" + "a-zA-Z_0-9-" + "]{3,25}";

    private final MaintenanceMessagePersister persister;
    private final Validator<MaintenanceMessage> createValidator;
    private final Validator<MaintenanceMessage> updateValidator;
    private final SigningLogger signingLogger;
    private final CurrentAdministrator admin;

    /**
     * Loads every stored message and filters in memory; a message is kept only if all three
     * filters accept it. With RetrieveOptions.empty() nothing is filtered or sorted, so the
     * persister's order is returned.
     */
    public List<MaintenanceMessage> retrieve(RetrieveOptions options) {
        List<MaintenanceMessage> allMaintenanceMessages;
        try {
            allMaintenanceMessages = map(persister.getAllMaintenanceMessages());
        } catch (PersisterException e) {
            throw new FailureException("Error while retrieving maintenance messages.", e);
        }

        List<MaintenanceMessage> filteredMessages = allMaintenanceMessages.stream()
                .filter(mm -> filterExpired(options, mm))
                .filter(mm -> filterSystemAvailable(options, mm))
                .filter(mm -> filterActive(options, mm))
                .collect(Collectors.toList());

        // Sorting is applied only when an option is given; otherwise the filtered order is left as
        // it was.
        if (options.getSortOption().isPresent()) {
            filteredMessages.sort(new MaintenanceMessageComparator(options.getSortOption().get()));
        }

        return filteredMessages;
    }

    private boolean filterActive(RetrieveOptions options, MaintenanceMessage mm) {
        // An empty Optional means no filter on this flag; otherwise the message's flag must equal
        // the requested value.
        return options.getFilterActive().isEmpty() || mm.isActive() == options.getFilterActive().get();
    }

    private boolean filterSystemAvailable(RetrieveOptions options, MaintenanceMessage mm) {
        return options.getFilterSystemAvailable().isEmpty() || mm.isSystemAvailable() == options.getFilterSystemAvailable().get();
    }

    /**
     * A message counts as expired when it is neither valid now nor valid in the future. For
     * example, a message whose window ended yesterday gives isValidNowOrInFuture false, so
     * filterExpired=true keeps it (true != false) and filterExpired=false drops it.
     */
    private boolean filterExpired(RetrieveOptions options, MaintenanceMessage mm) {
        Optional<Boolean> expired = options.getFilterExpired();
        if (expired.isEmpty()) {
            return true;
        }

        boolean isValidNowOrInFuture = mm.isValidNow() || mm.isValidInFuture();
        return expired.get() != isValidNowOrInFuture;
    }

    /**
     * Reads the property named by the sort option through its bean getter and casts the value to
     * Date. A missing getter becomes an IllegalArgumentException, a property that is not a Date
     * fails the cast, and a null date on either side makes compareTo throw.
     */
    private record MaintenanceMessageComparator(SortOption sortOption) implements Comparator<MaintenanceMessage> {

        @Override
        public int compare(MaintenanceMessage m1, MaintenanceMessage m2) {
            Date date1;
            Date date2;
            try {
                date1 = (Date) PropertyUtils.getProperty(m1, sortOption.getAttribute());
                date2 = (Date) PropertyUtils.getProperty(m2, sortOption.getAttribute());
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                throw new IllegalArgumentException(e);
            }

            // For descending order the operands are swapped rather than the result negated.
            return sortOption.isAscending() ? date1.compareTo(date2) : date2.compareTo(date1);
        }

    }

    /**
     * Validation runs before any insert, and the audit entry is written only once the insert has
     * succeeded.
     */
    public void create(MaintenanceMessage mm) {
        try {
            ValidationResult validationResult = validateCreate(mm);
            if (!validationResult.isValid()) {
                throw new ViolationException("The maintenance message is not valid: " + validationResult.getFailure());
            }

            persister.insertMaintenanceMessage(map(mm));
            signingLogger.log(
                    "Administrator %s created a maintenance message with name %s",
                    quote(admin.getName()),
                    quote(mm.getName())
            );
        } catch (NotUniqueException e) {
            throw new EntityNotUniqueException(e);
        } catch (PersisterException e) {
            throw new FailureException(e);
        }
    }

    public ValidationResult validateCreate(MaintenanceMessage mm) {
        return createValidator.validate(mm);
    }

    public ValidationResult validateUpdate(MaintenanceMessage mm) {
        return updateValidator.validate(mm);
    }

    /**
     * Validates the merged result of the parameters and the stored message, so it loads the stored
     * message first and throws EntityNotFoundException if no message has that id.
     */
    public ValidationResult validate(MaintenanceMessageUpdateParams params) {
        return updateValidator.validate(mergeUpdateParamsWithOldMessage(params));
    }

    /**
     * Throws when the name is unknown, whereas find returns an empty Optional for the same case.
     */
    public MaintenanceMessage get(String messageId) {
        try {
            return map(persister.getMaintenanceMessageByName(messageId));
        } catch (NotFoundException e) {
            throw new EntityNotFoundException(e);
        } catch (PersisterException e) {
            throw new FailureException(e);
        }
    }

    public Optional<MaintenanceMessage> find(String messageId) {
        try {
            return Optional.of(map(persister.getMaintenanceMessageByName(messageId)));
        } catch (NotFoundException e) {
            return Optional.empty();
        } catch (PersisterException e) {
            throw new FailureException(e);
        }
    }

    /**
     * Loads the full message first, so an unknown id fails with EntityNotFoundException before the
     * persister delete runs. A NotFoundException from the delete itself, such as when the message
     * is removed in between, is translated the same way.
     */
    public void delete(String messageId) {
        MaintenanceMessage mm = get(messageId);
        try {
            persister.deleteMaintenanceMessage(map(mm));
            signingLogger.log(
                    "Administrator %s deleted the maintenance message with name %s",
                    quote(admin.getName()),
                    quote(messageId)
            );
        } catch (NotFoundException e) {
            throw new EntityNotFoundException(e);
        } catch (PersisterException e) {
            throw new FailureException(e);
        }
    }

    /**
     * Merges the parameters over the stored message, validates the result, persists it and logs
     * it. It returns the merged message as built here, not a copy read back from the persister.
     */
    public MaintenanceMessage update(MaintenanceMessageUpdateParams params) {
        MaintenanceMessage newMm = mergeUpdateParamsWithOldMessage(params);
        ValidationResult validationResult = validateUpdate(newMm);
        if (!validationResult.isValid()) {
            throw new ViolationException("The maintenance message is not valid: " + validationResult.getFailure());
        }

        try {
            persister.updateMaintenanceMessage(map(newMm));
            signingLogger.log(
                    "Administrator %s updated the maintenance message with name %s",
                    quote(admin.getName()),
                    quote(newMm.getName())
            );
            return newMm;
        } catch (NotFoundException e) {
            throw new EntityNotFoundException(e);
        } catch (PersisterException e) {
            throw new FailureException(e);
        }
    }

    /**
     * The name always comes from the stored message; every other field takes the supplied value if
     * present and otherwise keeps the stored one. Translations are the stored map overlaid with
     * the supplied entries, and null values are then dropped, so a null removes that language. For
     * example, stored {en:"A", de:"B"} with supplied {de:null, fr:"C"} gives {en:"A", fr:"C"}.
     */
    private MaintenanceMessage mergeUpdateParamsWithOldMessage(MaintenanceMessageUpdateParams params) {
        MaintenanceMessage oldMm = get(params.getMmId());
        Map<String, String> newTranslations = Maps.newHashMap(oldMm.getTranslations());
        if (params.getTranslations().hasValue()) {
            newTranslations.putAll(params.getTranslations().value());
        }
        newTranslations = newTranslations.entrySet().stream()
                .filter(e -> e.getValue() != null)
                .collect(Collectors.toMap(Entry::getKey, Entry::getValue));

        return MaintenanceMessage.builder()
                .name(oldMm.getName())
                .active(params.getActive().orElse(oldMm.isActive()))
                .location(Optional.ofNullable(params.getLocation().orElse(oldMm.getLocation().orElse(null))))
                .systemAvailable(params.getSystemAvailable().orElse(oldMm.isSystemAvailable()))
                .validFrom(params.getValidFrom().orElse(oldMm.getValidFrom()))
                .validTo(params.getValidTo().orElse(oldMm.getValidTo()))
                .translations(newTranslations)
                .build();
    }

    /**
     * Builds the translation map by looking up the text for each language. Collectors.toMap throws
     * IllegalStateException if a language repeats and NullPointerException if a text is null.
     */
    private MaintenanceMessage map(com.taldezo.iam.core.misc.sysmessage.MaintenanceMessage message) {
        return MaintenanceMessage.builder()
                .name(message.getName())
                .active(message.isActive())
                .location(Optional.ofNullable(message.getLocation()))
                .systemAvailable(message.isSystemAvailable())
                .validFrom(message.getValidFrom())
                .validTo(message.getValidTo())
                .translations(message.getLanguages()
                        .stream()
                        .collect(Collectors.toMap(lang -> lang, message::getMessage)))
                .build();
    }

    private List<MaintenanceMessage> map(List<com.taldezo.iam.core.misc.sysmessage.MaintenanceMessage> messages) {
        return messages.stream().map(this::map).collect(Collectors.toList());
    }

    /**
     * An empty location is passed to the bean as null. The constructor takes systemAvailable
     * before active.
     */
    private com.taldezo.iam.core.misc.sysmessage.MaintenanceMessage map(MaintenanceMessage message) {
        MaintenanceMessageBean mmBean = new MaintenanceMessageBean(message.getName(), message.isSystemAvailable(), message.isActive(),
                message.getValidFrom(), message.getValidTo(),
                message.getLocation().orElse(null));
        mmBean.setTranslations(message.getTranslations());
        return mmBean;
    }

    @Getter
    @AllArgsConstructor
    @Builder(toBuilder = true)
    public static final class RetrieveOptions {
        private final Optional<Boolean> filterExpired;
        private final Optional<Boolean> filterSystemAvailable;
        private final Optional<Boolean> filterActive;
        private final Optional<SortOption> sortOption;

        /**
         * Starting from the private constructor makes every unset field Optional.empty instead of
         * the null a plain Lombok builder would leave.
         */
        public static RetrieveOptionsBuilder builder() {
            return new RetrieveOptions().toBuilder();
        }

        /**
         * No filters and no sorting, so retrieve returns every message.
         */
        public static RetrieveOptions empty() {
            return builder().build();
        }

        private RetrieveOptions() {
            filterExpired = Optional.empty();
            filterSystemAvailable = Optional.empty();
            filterActive = Optional.empty();
            sortOption = Optional.empty();
        }

    }

    /**
     * The attribute must name a Date-typed bean property of MaintenanceMessage, because the
     * comparator reads it by reflection.
     */
    @Value
    public static class SortOption {

        boolean ascending;
        String attribute;

    }

    @Getter
    @AllArgsConstructor
    @Builder(toBuilder = true)
    public static final class MaintenanceMessageUpdateParams {
        private final String mmId;
        private final OptionalString location;
        private final OptionalBoolean active;
        private final OptionalValue<Date> validFrom;
        private final OptionalValue<Date> validTo;
        private final OptionalValue<Map<String, String>> translations;
        private final OptionalBoolean systemAvailable;

        /**
         * Starting from the private constructor makes every unset field none, meaning keep the
         * stored value. mmId remains null unless it is set, and it is the name passed to get when
         * merging.
         */
        public static MaintenanceMessageUpdateParamsBuilder builder() {
            return new MaintenanceMessageUpdateParams().toBuilder();
        }

        private MaintenanceMessageUpdateParams() {
            mmId = null;
            location = OptionalString.none();
            active = OptionalBoolean.none();
            validFrom = OptionalValue.none();
            validTo = OptionalValue.none();
            translations = OptionalValue.none();
            systemAvailable = OptionalBoolean.none();
        }

    }

}
