/* Stand-in for the vivo union SDK (not on any registry): only the members this project calls. */
package com.vivo.unionpay.sdk.open;

public class VivoPayInfo {

    final String appId;
    final String productId;
    final String transNo;
    final String uid;

    /**
     * Only these four builder values reach the pay info. The expire time, ext info, notify url,
     * sign, sign type and role info are set but dropped, while vivo's pay info carries them into
     * the payment.
     */
    private VivoPayInfo(Builder builder) {
        appId = builder.appId;
        productId = builder.productId;
        transNo = builder.transNo;
        uid = builder.uid;
    }

    public static class Builder {

        private String appId;
        private String productId;
        private String transNo;
        private String expireTime;
        private String extInfo;
        private String uid;
        private String notifyUrl;
        private String sign;
        private String signType;
        private VivoRoleInfo roleInfo;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setTransNo(String transNo) {
            this.transNo = transNo;
            return this;
        }

        public Builder setExpireTime(String expireTime) {
            this.expireTime = expireTime;
            return this;
        }

        public Builder setExtInfo(String extInfo) {
            this.extInfo = extInfo;
            return this;
        }

        public Builder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public Builder setNotifyUrl(String notifyUrl) {
            this.notifyUrl = notifyUrl;
            return this;
        }

        public Builder setSign(String sign) {
            this.sign = sign;
            return this;
        }

        public Builder setSignType(String signType) {
            this.signType = signType;
            return this;
        }

        public Builder setVivoRoleInfo(VivoRoleInfo roleInfo) {
            this.roleInfo = roleInfo;
            return this;
        }

        public VivoPayInfo build() {
            return new VivoPayInfo(this);
        }
    }
}
