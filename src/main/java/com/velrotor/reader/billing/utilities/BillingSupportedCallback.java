/*
 * Receives whether in-app billing is supported, as one boolean.
 */
package com.velrotor.reader.billing.utilities;

public interface BillingSupportedCallback {
    void setBillingSupported(boolean billingSupported);
}
