/*
 * Holds the settings of a plugin that builds a Cronto transaction approval message from the
 * parameters collected in the Transaction Approval Parameter Step. Each field is declared as a
 * plugin property through annotations that carry its description, example or default value, and
 * whether it is optional. Only the message translation key and the Cronto handler are mandatory.
 * Lombok generates the getters, which serve as the CrontoMessageProviderConfig implementation,
 * together with a builder and both constructors. The license restriction ties the plugin to the
 * TransactionApproval module.
 */
package com.taldezo.iam.transactionapproval.application.configuration.cronto;

import com.taldezo.iam.common.api.application.configuration.cronto.CrontoMessageProviderConfig;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
    description =
        "This message provider creates a customizable transaction approval message for Cronto using the Parameters "
            +
            "received in the Transaction Approval Parameter Step. "
            +
            "The message template is identified by the message translation key and may contain variables that will be "
            +
            "replaced with parameters from the Parameter Step.",
    displayName = "Transaction Approval Cronto Message Provider")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "TransactionApproval")
public class CrontoMessageProviderImplConfig implements CrontoMessageProviderConfig {

    /**
     * Mandatory because it selects the message template. Placeholders such as ${type} are resolved
     * from the Parameter Step values, so a type of payment with the key cronto.${type}.message
     * selects cronto.payment.message.
     */
    @StringProperty(
        description =
            "This key identifies the message template that is used to generate the message. It can contain variables, e.g. 'cronto.${type}.message'. "
                +
                "Variables are replaced with the corresponding values sent in the Transaction Approval Parameter Step. "
                +
                "This allows using different message templates for different transaction types. "
                +
                "For more information about formatting, consult the description in the strings_*.properties located at instances/common/transaction-approval-texts.",
        exampleValues = "cronto.payment.message",
        optional = false
    )
    private String messageTranslationKey;

    /**
     * The default lives only in the annotation; the Java field has no initializer, so the builder
     * and the no-arg constructor leave it null unless a value is supplied.
     */
    @StringProperty(
        defaultValue = "cronto.push.transaction-signing.title",
        description = "Resource key to select the localized template to display the push title. "
            +
            "The localized template can contain variables (e.g. <tt>${town}</tt>).",
        optional = true
    )
    private String pushTitleResourceKey;

    /**
     * Like the push title key, the annotation default does not initialize the field when the
     * object is built directly.
     */
    @StringProperty(
        defaultValue = "cronto.push.transaction-signing.subject",
        description = "Resource key to select the localized template to display the push subject. "
            +
            "The localized template can contain variables (e.g. <tt>${town}</tt>).",
        optional = true
    )
    private String pushSubjectResourceKey;

    /**
     * Referenced from the globalCrontoSettings global plugin. It must match the handler of the
     * Cronto Step that uses this provider; a different handler would generate the message for
     * another Cronto setup.
     */
    @PluginProperty(
        description = "The Cronto handler used to generate the message. This needs to be the same handler as in the "
            +
            "Cronto Step where this Message Provider is used in.",
        globalPluginReference = "globalCrontoSettings",
        optional = false
    )
    private CrontoHandler crontoHandler;

    /**
     * The default key cronto.amountLabel applies only through the plugin property; built directly,
     * the field stays null.
     */
    @StringProperty(
        description = "This key identifies the translation of the amount label (see message provider description). ",
        defaultValue = "cronto.amountLabel",
        optional = true
    )
    private String amountLabelKey;

    /**
     * Optional and independent of the currency parameter, so an amount can be configured without a
     * currency.
     */
    @StringProperty(
        description =
            "This parameter name identifies the variable form the Transaction Approval Parameter Step that represents the amount. "
                +
                "If left empty, no amount is set in the transaction details.",
        optional = true
    )
    private String amountParameterName;

    /**
     * Configured separately from the amount parameter; either one may be left empty without
     * affecting the other.
     */
    @StringProperty(
        description =
            "This parameter name identifies the variable form the Transaction Approval Parameter Step that represents the currency. "
                +
                "If left empty, no currency is set in the transaction details.",
        optional = true
    )
    private String currencyParameterName;

}
