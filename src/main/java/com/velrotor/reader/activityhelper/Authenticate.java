package com.velrotor.reader.activityhelper;

/**
 * Only names ValidateUser's log tag. Catalogs are authenticated by model.network.Authenticate.
 */
final class Authenticate {

    /**
     * Only the private constructor exists, so there is never an instance.
     */
    private Authenticate() {
    }
}
