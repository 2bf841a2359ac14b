/*
 * Stand-in for the app store's billing service, which is not rebuilt here.
 * It answers every purchase as not paid.
 */
package org.prinerix.AudioBibleBurmese;

import android.app.Activity;

public class BillingStandIn {

    public static BillingStandIn store = new BillingStandIn();

    // true when the store reports the product as paid
    public boolean purchase(Activity activity, String sku) {
        return false;
    }
}
