/* Stand-in for Huawei HMF tasks (not on any registry): only the members this project calls. */
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
