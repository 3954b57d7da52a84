package com.velrotor.reader.activityhelper;

/**
 * Only names the log tag of ValidateUser (validating a user is part of authenticating). Catalogs
 * are authenticated by model.network.Authenticate.
 */
final class Authenticate {

    private Authenticate() {
    }
}
