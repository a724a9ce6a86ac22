/* Stand-in for the maker's support library (not on any registry): only the members this project calls. */
package cn.evmevex.support.permission;

import java.util.List;

public interface IPermissionCallback {

    /** Some or all (all = true) of the permissions were granted; the list holds the granted ones. */
    void onGranted(List<String> grantedList, boolean all);

    /** Some were denied; never = true when the user asked not to be asked again. */
    void onDenied(List<String> deniedList, boolean never);

    /** The request is over, whatever its outcome. */
    void onProxyFinish();
}
