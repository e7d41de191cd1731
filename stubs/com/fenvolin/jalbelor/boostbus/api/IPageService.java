/*
 * Stand-in for the host's page service (com.fenvolin.jalbelor.boostbus, not in the repo): the page
 * on top; the host stand-in (HostServices) follows the application's activities.
 */
package com.fenvolin.jalbelor.boostbus.api;

import android.app.Activity;

public interface IPageService {

    Activity getTopActivity();
}
