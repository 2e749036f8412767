/*
 * Groups JSON:API relationship name constants by resource, such as the SMS status relationship.
 */
package com.taldezo.iam.common.application.jsonapi;

@SuppressWarnings({"checkstyle:interfaceistype", "EmptyMethod"})
public class JsonApiRelationship {

    public static final class SmsRelationship {

        public static final String STATUS = "sms.status";
    }
}
