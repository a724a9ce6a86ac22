/* Stand-in for the LDPlayer SDK (not on any registry): only the members this project calls. */
package com.ld.sdk.account.entry.info;

public class LdGamePayInfo {
    public String cpUserId;
    public String cpOrderId;
    public String tradeName;
    public String productId;
    public String currencyType;
    public String commodityPrice;
}
