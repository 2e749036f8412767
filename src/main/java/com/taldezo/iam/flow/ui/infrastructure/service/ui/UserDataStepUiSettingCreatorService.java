/*
 * Generates a configurable page from a user data step config. Each configured data item becomes an
 * input element whose name and label key combine a prefix with the field name of the item's loaded
 * definition. The page submits to a path under the flow's REST application. Edit steps use the
 * edit page, submit to /data/edit and declare an initial REST invocation of /data/info/retrieve.
 * Identification steps use the identify page and submit to /user/identify without an initial
 * invocation.
 */
package com.taldezo.iam.flow.ui.infrastructure.service.ui;

import com.taldezo.iam.flow.shared.api.application.configuration.item.SelfServiceItemDefinitionConfig;
import com.taldezo.iam.flow.shared.application.configuration.step.CommonDataEditStepConfig;
import com.taldezo.iam.flow.shared.application.configuration.userdata.CommonUserDataStepConfig;
import com.taldezo.iam.flow.ui.infrastructure.service.UserDataItemDefinitionLoader;
import com.taldezo.iam.flow.ui.infrastructure.settings.configurable.ConfigurableStepUiSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds configuration-based UI settings for the steps that edit user data or identify a user by
 * user data: one input element per configured data item, submitted to the step's REST endpoint.
 */
public final class UserDataStepUiSettingCreatorService {

    private static final String EDIT_PAGE = "data/edit";
    private static final String IDENTIFY_PAGE = "data/identify";

    private final UserDataItemDefinitionLoader itemDefinitionLoader;
    /**
     * Prefix of the element names, under which the items are submitted.
     */
    private final String itemNamePrefix;
    /**
     * Prefix of the i18n keys of the element labels.
     */
    private final String labelKeyPrefix;
    /**
     * Path of the REST application of the flow, e.g. "/public/authentication".
     */
    private final String restPath;
    private final GlobalUiAttributes globalUiAttributes;

    public UserDataStepUiSettingCreatorService(UserDataItemDefinitionLoader itemDefinitionLoader,
                                               String itemNamePrefix,
                                               String labelKeyPrefix,
                                               String restPath,
                                               GlobalUiAttributes globalUiAttributes) {
        this.itemDefinitionLoader = itemDefinitionLoader;
        this.itemNamePrefix = itemNamePrefix;
        this.labelKeyPrefix = labelKeyPrefix;
        this.restPath = restPath;
        this.globalUiAttributes = globalUiAttributes;
    }

    /**
     * For steps that submit the items under their own names.
     */
    public UserDataStepUiSettingCreatorService(UserDataItemDefinitionLoader itemDefinitionLoader,
                                               String labelKeyPrefix,
                                               String restPath,
                                               GlobalUiAttributes globalUiAttributes) {
        // The empty name prefix leaves element names equal to the field names.
        this(itemDefinitionLoader, "", labelKeyPrefix, restPath, globalUiAttributes);
    }

    public ConfigurableStepUiSettings createUiSettings(CommonDataEditStepConfig stepConfig) {
        // Example: with restPath "/public/selfservice", the page submits to
        // "/public/selfservice/data/edit" and the initial invocation path is
        // "/public/selfservice/data/info/retrieve".
        return createUiSettings(stepConfig, EDIT_PAGE, "/data/edit", Map.of("path", restPath + "/data/info/retrieve"));
    }

    public ConfigurableStepUiSettings createUiSettingsForIdentificationByUserData(CommonUserDataStepConfig stepConfig) {
        // Passes null as the initial REST invocation, the same value CommonUiService passes for
        // configurable UIs that have none.
        return createUiSettings(stepConfig, IDENTIFY_PAGE, "/user/identify", null);
    }

    private ConfigurableStepUiSettings createUiSettings(CommonUserDataStepConfig stepConfig, String pageId,
                                                       String submitPath, Map<String, Object> initialRestInvocation) {
        // Elements keep the order of the configured items, and each item's definition is loaded
        // once here.
        List<Map<String, Object>> elements = stepConfig.getUserDataItems().stream()
                .map(this::toUiElement)
                .toList();
        return ConfigurableStepUiSettings.builder()
                .pageId(pageId)
                .stepId(stepConfig.getStepId().orElse(null))
                .uiTenantId(globalUiAttributes.uiTenantId())
                .pageSettings(Map.of("submitPath", restPath + submitPath))
                .uiElements(elements)
                .initialRestInvocation(initialRestInvocation)
                .build();
    }

    /**
     * Example: with name prefix "user." and label prefix "label.", a required item with field name
     * "email" gives type input, name "user.email", label "label.email", required true. A mutable
     * map is used so that the optional entry can be added after the fixed ones.
     */
    private Map<String, Object> toUiElement(SelfServiceItemDefinitionConfig itemConfig) {
        String fieldName = itemDefinitionLoader.load(itemConfig).getFieldName();
        Map<String, Object> element = new HashMap<>();
        element.put("type", "input");
        element.put("name", itemNamePrefix + fieldName);
        element.put("label", labelKeyPrefix + fieldName);
        element.put("required", itemConfig.isRequired());
        // The inputPurpose entry is present only when the item configures one.
        itemConfig.getInputPurpose().ifPresent(purpose -> element.put("inputPurpose", purpose));
        return element;
    }
}
