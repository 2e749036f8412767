/*
 * Looks up the maintenance messages in force now for a configured set of location strings and
 * returns them as CurrentMaintenanceMessage values. The message service and the locations come
 * from MaintenanceMessageConfig at construction. Each retrieval narrows the locations with the
 * caller's filters and asks the service once per remaining location for the current moment.
 * Locations without a message are skipped, and each message found is converted with its text in
 * the caller's language or else the default language. A failure from the message service aborts
 * the whole retrieval.
 */
package com.taldezo.iam.login.application.service.maintenancemessage;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.user.CurrentLocale;
import com.taldezo.iam.common.domain.model.locale.LocalePreferences;
import com.taldezo.iam.core.misc.sysmessage.MaintenanceMessage;
import com.taldezo.iam.core.misc.sysmessage.MaintenanceMessageException;
import com.taldezo.iam.core.misc.sysmessage.MaintenanceMessageService;
import com.taldezo.iam.login.domain.model.maintenancemessage.CurrentMaintenanceMessage;
import com.taldezo.iam.login.misc.plugin.MaintenanceMessageConfig;

import jakarta.inject.Inject;

import lombok.Builder;
import lombok.Data;
import lombok.Singular;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * The application service for login maintenance messages.
 */
public class LoginMaintenanceMessageService {

    private final MaintenanceMessageService mmService;
    private final List<String> mmLocations;
    private final LocalePreferences localePreferences;
    private final CurrentLocale currentLocale;

    @Builder
    @Inject
    public LoginMaintenanceMessageService(MaintenanceMessageConfig config,
                                          LocalePreferences localePreferences,
                                          CurrentLocale currentLocale) {
        mmService = config.getMessageService();
        mmLocations = config.getLocations();
        // When more than one location is configured, one null entry is removed from the configured
        // list itself; List.remove(Object) drops only the first null, and a list holding only null
        // keeps it.
        if (mmLocations.size() > 1) {
            mmLocations.remove(null);
        }
        this.localePreferences = localePreferences;
        this.currentLocale = currentLocale;
    }

    /**
     * Retrieve all maintenance messages valid now for the configured locations that match all given
     * location filters (all configured locations if no filter is given).
     */
    public List<CurrentMaintenanceMessage> retrieveMaintenanceMessages(List<LocationFilter> locationFilters) {
        List<String> filteredLocations = filterLocations(locationFilters);

        List<CurrentMaintenanceMessage> result = new ArrayList<>();
        for (String location : filteredLocations) {
            try {
                // A fresh Date is taken for each location, so validity is checked against the
                // moment of each call rather than one shared instant.
                MaintenanceMessage message = mmService.getMaintenanceMessage(new Date(), location);
                // Null means no message is valid for this location at that moment, so the location
                // contributes nothing.
                if (message == null)
                    continue;

                result.add(convertFromPersistentBean(message));
            } catch (MaintenanceMessageException e) {
                // The checked exception is rethrown as FailureException, discarding any messages
                // already collected in this call.
                throw new FailureException(e);
            }
        }
        return result;
    }

    private List<String> filterLocations(List<LocationFilter> locationFilters) {
        // Filters combine with AND: a location is kept only if every filter matches it. With an
        // empty filter list all configured locations are kept, including a null entry, which any
        // filter would reject. Example: location "login-web" with filters [contains "web"] and
        // [equals "admin"] is dropped, since the second filter fails.
        return mmLocations.stream()
                .filter(location ->
                        locationFilters.isEmpty()
                                ||
                                locationFilters.stream()
                                        .allMatch(filter -> matchOrFilter(location, filter)))
                .collect(Collectors.toList());
    }

    private boolean matchOrFilter(String location, LocationFilter locationFilter) {
        // Inside one filter the contains and equals lists combine with OR; a filter with both
        // lists empty matches no location.
        return location != null
                && (locationFilter.getContainedInLocation().stream().anyMatch(location::contains)
                ||
                locationFilter.getEqualToLocation().stream().anyMatch(location::equals));
    }

    /**
     * Converts the message, taking its text in the current language or else in the default language.
     */
    private CurrentMaintenanceMessage convertFromPersistentBean(MaintenanceMessage message) {
        String defaultLanguage = localePreferences.getDefaultLocale().getLanguage();

        Optional<String> language = Optional.empty();
        Optional<String> text = Optional.empty();
        // Example: current language fr, message languages de and en, default language en gives
        // language en with the English text; if en were also absent, language and text both stay
        // empty.
        if (message.getLanguages().contains(currentLocale.getLanguage())) {
            language = Optional.of(currentLocale.getLanguage());
            text = Optional.of(message.getMessage(currentLocale.getLanguage()));
        } else if (message.getLanguages().contains(defaultLanguage)) {
            language = Optional.of(defaultLanguage);
            text = Optional.of(message.getMessage(defaultLanguage));
        }

        return CurrentMaintenanceMessage.builder()
                .id(message.getName())
                .systemAvailable(message.isSystemAvailable())
                .location(Optional.ofNullable(message.getLocation()))
                .language(language)
                .text(text)
                .validFrom(message.getValidFrom())
                .validTo(message.getValidTo())
                .build();
    }

    /**
     * Lombok generates getters and a builder whose locationContains and locationEquals methods
     * each add one entry to the matching list.
     */
    @Data
    @Builder
    public static class LocationFilter {
        /**
         * Retrieve messages with location property containing given string.
         */
        @Singular("locationContains")
        private List<String> containedInLocation;

        /**
         * Retrieve messages with location property equals to given string.
         */
        @Singular("locationEquals")
        private List<String> equalToLocation;
    }
}
