/* Stand-in for Huawei HMS in-app purchases (not on any registry): only the members this project calls. */
package com.huawei.hms.iap.entity;

public class ProductInfoResult {
}
