/* Stand-in for the vivo union SDK (not on any registry): only the members this project calls. */
package com.vivo.unionpay.sdk.open;

/** The role a payment is for. */
public class VivoRoleInfo {
}
