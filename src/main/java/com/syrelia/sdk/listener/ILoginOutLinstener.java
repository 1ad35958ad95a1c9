package com.syrelia.sdk.listener;

/**
 * Logout callback with a single success method and no failure path.
 */
public interface ILoginOutLinstener {
    /**
     * 退出登录成功
     * @param msg 退出登录信息
     */
    public void onSuccess(String msg);
}
