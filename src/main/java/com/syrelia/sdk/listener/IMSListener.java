package com.syrelia.sdk.listener;

import com.android.billingclient.api.Purchase;

/**
 * The tag argument of each callback is one of these codes; OneStoreBilling reports every payment
 * outcome with PAY.
 */
public interface IMSListener {
  /**
   * 初始化
   */
  int  INIT = 1;
  /**
   * 登陆
   */
  int LOGIN = 2;
  /**
   * 支付
   */
  int PAY = 3;
  /**
   * 注销登陆
   */
  int LOGOUT = 4;
  /**
   * 支付更新
   */
  int PURCHASES_UPDATE = 6;
  /**
   * 封禁
   */
  int BANNED = 7;
  /**
   * VPN 不允许使用
   */
  int VPN_USING = 8;

  /**
   * 成功
   * @param tag 结果码
   * @param msg 成功信息
   */
  void onSuccess(int tag, String msg);
  /**
   * 失败
   * @param tag 结果码
   * @param errorCode 失败代码
   * @param msg 失败信息
   */
  void onFailed(int tag, int errorCode, String msg);

  void onQuit(int tag, String msg);

  void onPurchasesUpdate(Purchase purchases);
}
