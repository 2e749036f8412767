/*
 * Converts configured user profile items into detail objects, one per config and in input order.
 * Each detail copies the item's type, logic, name, resource key and optional and sortable flags,
 * while the caller's predicate decides whether it is editable. LIST items also expose their
 * options from the list logic. STRING items resolve a configured prefill through
 * PluginConfigToLogic, and every other item gets an empty prefill.
 */
package com.taldezo.iam.admin.infrastructure.service;

import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.application.configuration.userprofile.StringUserProfileItemConfig;
import com.taldezo.iam.common.application.configuration.userprofile.UserProfileItemConfig;
import com.taldezo.iam.common.domain.model.user.profileitems.ListProfileItemLogic;
import com.taldezo.iam.common.domain.model.user.profileitems.UserProfileItemDetails;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class ProfileItems {

  private ProfileItems() {}

  public static List<UserProfileItemDetails> asProfileItemDetails(
      List<UserProfileItemConfig> profileItems,
      Predicate<UserProfileItemConfig> isEditable,
      PluginConfigToLogic pluginToLogic) {
    // The predicate and the plugin resolver are applied separately to each item, so the result
    // list has exactly as many entries as the input.
    return profileItems.stream()
        .map(profileItem -> convert(profileItem, isEditable, pluginToLogic))
        .collect(Collectors.toList());
  }

  private static UserProfileItemDetails convert(
      UserProfileItemConfig profileItem,
      Predicate<UserProfileItemConfig> isEditable,
      PluginConfigToLogic pluginToLogic) {
    UserProfileItemDetails.UserProfileItemDetailsBuilder itemDetails =
        UserProfileItemDetails.builder()
            .type(profileItem.getItemType())
            .logic(profileItem.getProfileItemLogic())
            .name(profileItem.getPropertyName())
            .resourceKey(profileItem.getStringResourceKey())
            .optional(profileItem.isOptional())
            .editable(isEditable.test(profileItem))
            .sortable(profileItem.isSortable());
    // The cast requires every LIST-typed config to carry a ListProfileItemLogic; any other logic
    // type throws ClassCastException here.
    if (profileItem.getItemType() == UserProfileItemConfig.ProfileItemType.LIST) {
      ListProfileItemLogic listLogic = (ListProfileItemLogic) profileItem.getProfileItemLogic();
      itemDetails
          .options(listLogic.getItems())
          .optionsAreResourceKeys(listLogic.isItemsAreResourceKeys())
          .resourceKeyPrefix(listLogic.getResourceKeyPrefix());
    }
    // Both branches set the prefill, so the built details always carry an explicit Optional. A
    // STRING item whose getPrefill() returns null also ends up empty through ofNullable.
    if (profileItem.getItemType() == UserProfileItemConfig.ProfileItemType.STRING
        && profileItem instanceof StringUserProfileItemConfig config) {
      itemDetails.prefill(
          Optional.ofNullable(config.getPrefill())
              .map(pluginToLogic::getLogic));
    } else {
      itemDetails.prefill(Optional.empty());
    }
    return itemDetails.build();
  }
}
