/*
 * Key names for the user preferences file; ValidateUser opens USER_PREFERENCES and reads and
 * blanks the email, password and subscription-number entries.
 */
package com.velrotor.reader.activityhelper;

public interface LoginAction {
    public static final String USER_EMAIL = "user_email";
    public static final String USER_PASSWORD = "user_password";
    public static final String USER_SUBSCRIPTION_NUMBER = "user_subscription_number";
    public static final String USER_PREFERENCES = "user_preferences";
    public static final String USER_ALTERNATIVE_INPUT = "user_alternative_input";

    /**
     * The value is catalog_id_key, not provisional_key.
     */
    public static final String PROVISIONAL_KEY = "catalog_id_key";
    public static final String LOGIN_MESSAGE_KEY = "login_message_key";
    public static final String ERROR_LOGIN_KEY = "error_login_key";
}
