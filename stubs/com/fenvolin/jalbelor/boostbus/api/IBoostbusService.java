/*
 * Stand-in for the host's page bus (com.fenvolin.jalbelor.boostbus, not in the repo): opens a page
 * by its route name with extras; the host stand-in (HostServices) hands it on to KDRouter.
 */
package com.fenvolin.jalbelor.boostbus.api;

import android.content.Context;
import android.os.Bundle;

public interface IBoostbusService {

    void openPage(Context context, String page, Bundle extras);
}
