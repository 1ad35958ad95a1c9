/*
 * Callback contract for reporting that automatic login failed.
 */
package com.syrelia.sdk.listener;

public interface IAutoLoginListener {
    /**
     * 自动登陆失败回调
     */
    void onError();
}
