package com.syrelia.sdk.listener;

/**
 * Notified when an automatic logout succeeds; there is no failure callback.
 */
public interface IAutoOutListener {
    /**
     * 退出登录成功
     * @param msg 退出登录消息
     */
    public void onSuccess(String msg);
}
