/* Stand-in for the OPPO game SDK (not on any registry): only the members this project calls. */
package com.nearme.game.sdk.common.model.biz;

public class PayInfo {

    public final String order;
    public final String attach;
    public final int amount;
    public String productDesc;
    public String productName;
    public int type;
    public String currency;
    public String callbackUrl;

    public PayInfo(String order, String attach, int amount) {
        this.order = order;
        this.attach = attach;
        this.amount = amount;
    }
}
