/* Stand-in for Huawei HMF tasks (not on any registry): only the members this project calls. */
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
