package com.taldezo.iam.common.api.domain.model.cronto;

/**
 * Information of the Cronto Push message to display as push notification.
 * 
 * @param title
 *            Title of the push notification displayed in the device.
 * @param subject
 *            Subject of the push notification displayed in the device.
 *
 */
public record CrontoPushInformation(String title, String subject) {

}
