package com.velrotor.reader.activityhelper;

/**
 * A screen running a ValidateUser: its form is disabled while the validation runs.
 */
public interface ToggleInterface {

    void toggleInterfaceEnabled(boolean enabled);

    /**
     * Called with the validation's outcome.
     */
    void toggleResult(boolean accessGranted);
}
