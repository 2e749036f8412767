/*
 * Holds the configuration of a list-type profile item: the raw multi-line item text, a flag for
 * whether items are resource keys, an optional key prefix and a sort flag, plus the settings
 * inherited from the base class. The static validator checks the configured item text for repeated
 * entries. The activation hook turns the raw text into itemsAsList through
 * EnumerationConfiguration. getProfileItemLogic passes that list, the prefix and the inherited
 * flags to a ListProfileItemLogic. Activation must run before getProfileItemLogic, because
 * itemsAsList stays null until then.
 */
package com.taldezo.iam.common.application.configuration.userprofile;

import com.taldezo.iam.common.domain.model.user.profileitems.ListProfileItemLogic;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.property.PropertyConfiguration;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Plugin configuration of a user profile item of type list; provides the corresponding
 * {@link com.taldezo.iam.common.domain.model.user.profileitems.ListProfileItemLogic}.
 */
@Plugin(description = "Plugin to hold a configurable user profile item of type list. "
        + "The user can select from a list of items, which can be either strings or resource keys which will be "
        + "translated to the language selected by the user. The selected value is added to the user's context data, "
        + "provided that the property name matches the property name in the configured user data. "
        + "If selected, the item list will be sorted before being presented to the user.")
@NoArgsConstructor(force = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class ListUserProfileItemConfig extends UserProfileItemConfigBase {

    /**
     * Raw item text with one item per line, as typed by the administrator. checkConfigUniqueUsers
     * reads it by the name "itemList", so renaming the field breaks that lookup.
     */
    @StringProperty(description = "List of items from which the user can select. Each line corresponds to one "
            + "item (use Shift+Return to move to a new line). Empty lines are ignored, and all items must be unique. "
            + "The items can either be simple strings that are displayed directly, or resource keys which are "
            + "first translated to the selected language.",
            optional = false, isMultiLineText = true)
    String itemList;

    /**
     * Derived value, not a plugin property. It is set only by configActivation; neither
     * constructor assigns it.
     */
    List<String> itemsAsList;

    @BooleanProperty(description = "Indicates if the items are resource keys (which are translated to the language "
            + "selected by the user), or strings, which will be displayed as entered.",
            optional = true, defaultValue = "false")
    boolean itemsAreResourceKeys;

    /**
     * Handed unchanged to ListProfileItemLogic, which builds the lookup key from it.
     */
    @StringProperty(description = "If the items are resource keys (i.e. keys for the language-dependent "
            + "string tables), a common prefix can be defined, which will be used for looking up the keys in "
            + "the string table, but will not be written into the user record. For instance, if the list "
            + "are countries, they keys could be prefixed by 'countries', but only the actual country code "
            + "would be saved for the user. If the items are not resource keys, this attribute is ignored.<br/>"
            + "The resulting resource key is composed from <i>&lt;resource key prefix&gt;.&lt;value&gt;</i>",
            optional = true)
    String resourceKeyPrefix;

    @BooleanProperty(description = "Indicates if the items are sorted alphabetically when displayed. "
            + "If the items are resource keys, they are first translated to the selected language and then sorted.",
            optional = true, defaultValue = "false")
    boolean sortItems;

    /**
     * Passes the six shared settings to the base constructor in its parameter order. itemsAsList
     * is left unset, so an instance built this way yields null items until configActivation runs.
     */
    @Builder
    protected ListUserProfileItemConfig(
            String stringResourceKey,
            String propertyName,
            boolean optional,
            boolean modifiable,
            boolean validateOnlyChangedValues,
            boolean sortable,
            String itemList,
            boolean itemsAreResourceKeys,
            String resourceKeyPrefix,
            boolean sortItems) {
        super(stringResourceKey, propertyName, optional, modifiable, validateOnlyChangedValues, sortable);
        this.itemList = itemList;
        this.itemsAreResourceKeys = itemsAreResourceKeys;
        this.resourceKeyPrefix = resourceKeyPrefix;
        this.sortItems = sortItems;
    }

    @SuppressWarnings({ "PMD.BooleanGetMethodName", "java:S1192" })
    @AfterConfigActivation
    void configActivation() {
        // The conversion of the raw text is delegated to EnumerationConfiguration. Its result
        // becomes the items that getProfileItemLogic hands on.
        EnumerationConfiguration enumerationConfiguration = new EnumerationConfiguration(itemList);
        itemsAsList = enumerationConfiguration.getItemsAsList();
    }

    /**
     * Rejects a configuration whose item text repeats an entry once blank lines are dropped and
     * whitespace is trimmed. If the property or its value is null, nothing is checked and the
     * method returns normally. Example: "red\n green \nred" yields "red", "green", "red", and the
     * third entry throws "Items in list are not unique: red".
     */
    @ConfigurationValidator
    public static void checkConfigUniqueUsers(
            PluginConfiguration pc,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment valenv) throws PropertyConstraintViolationException {
        PropertyConfiguration config = pc.getPropertyConfiguration("itemList", env, context);
        if (config != null && config.getValue() != null) {
            // The split is on each single CR or LF, so Windows line endings "a\r\nb" give "a", ""
            // and "b". The empty middle piece is then skipped by the emptiness check below.
            String[] itemList = ((String) config.getValue()).split("[\n\r]");
            Set<String> seenItems = new HashSet<>();
            for (String item : itemList) {
                String trimmed = item.trim();
                // ignore empty items
                if (!trimmed.isEmpty()) {
                    // Set.add returns false when the trimmed item was already present, so the
                    // first repeat aborts the check with the offending value.
                    if (!seenItems.add(trimmed)) {
                        throw new PropertyConstraintViolationException("itemList", pc, env, context,
                                "Items in list are not unique: " + trimmed);
                    }
                }
            }
        }
    }


    /**
     * Overrides the interface default of STRING so that callers can tell list items apart.
     */
    @Override
    public ProfileItemType getItemType() {
        return ProfileItemType.LIST;
    }

    /**
     * Uses the itemsAsList computed at activation, not the raw itemList text.
     */
    @Override
    public ListProfileItemLogic getProfileItemLogic() {
        return ListProfileItemLogic.builder()
                .optional(isOptional())
                .modifiable(isModifiable())
                .items(itemsAsList)
                .validateOnlyChangedValues(isValidateOnlyChangedValues())
                .itemsAreResourceKeys(itemsAreResourceKeys)
                .resourceKeyPrefix(resourceKeyPrefix)
                .build();
    }
}
