package com.velrotor.reader.activityhelper;

/**
 * Implemented by screens that run a ValidateUser: the form is disabled while the validation runs,
 * and the result is shown when it is done.
 */
public interface ToggleInterface {

    void toggleInterfaceEnabled(boolean enabled);

    void toggleResult(boolean accessGranted);
}
