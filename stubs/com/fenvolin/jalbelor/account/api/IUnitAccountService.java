/*
 * Stand-in for the host's account service (com.fenvolin.jalbelor.account, not in the repo): whether
 * the signed-in user is a sub-account. The host stand-in (HostServices) hands out a plain one.
 */
package com.fenvolin.jalbelor.account.api;

public interface IUnitAccountService {

    boolean isSubAccount();
}
