/* Stand-in for Huawei HMF tasks (not on any registry): only the members this project calls. */
package com.huawei.hmf.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
