/*
 * Wraps the ONE store in-app purchase client to buy, verify and consume one-time "inapp" products.
 * launchPurchase queries product details, then launchPurchaseFlow opens the store's purchase
 * screen; results arrive in the PurchasesUpdatedListener built in the constructor, and
 * queryPurchases feeds owned purchases through the same notifyPurchase path. notifyPurchase checks
 * a cached order in PrefsStore against the current user, verifies with the server, marks the order
 * notified and then consumes; a successful consume removes the cached entry. The client, activity,
 * singleton and connection flag are static, so all instances share them, and query, purchase and
 * consume calls go through runWhenReady, which connects first when needed. Outcomes reach MSSdk's
 * listener under the PAY tag and the optional PurchaseCallback.
 */
package com.syrelia.sdk.onestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.gaa.sdk.iap.ConsumeListener;
import com.gaa.sdk.iap.ConsumeParams;
import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.IapResultListener;
import com.gaa.sdk.iap.ProductDetail;
import com.gaa.sdk.iap.ProductDetailsListener;
import com.gaa.sdk.iap.ProductDetailsParams;
import com.gaa.sdk.iap.PurchaseClient;
import com.gaa.sdk.iap.PurchaseClientStateListener;
import com.gaa.sdk.iap.PurchaseData;
import com.gaa.sdk.iap.PurchaseFlowParams;
import com.gaa.sdk.iap.PurchasesListener;
import com.gaa.sdk.iap.PurchasesUpdatedListener;
import com.syrelia.sdk.MSSdk;
import com.syrelia.sdk.listener.IMSListener;

import model.OrderCache;

import sdk.api.AccountRequests;
import sdk.api.SdkConfig;

import analytics.Analytics;

import api.PaymentApi;

import response.ApiResponse;
import response.ResponseCallback;

import util.PrefsStore;
import util.Logger;

import java.util.ArrayList;
import java.util.List;

public class OneStoreBilling {
  private static final String TAG = "OneStoreBilling";
  /**
   * Shared by all instances; true after connection setup finishes and false after the service
   * disconnects, and runWhenReady reads it to decide whether to connect first.
   */
  private static boolean connected;
  /**
   * Static, so each new instance replaces the client every other instance uses; disconnect sets it
   * to null.
   */
  private static PurchaseClient purchaseClient;
  private static OneStoreBilling instance;
  /**
   * Static context for PrefsStore, dialogs and the purchase flow; getInstance builds a fresh
   * instance whenever it is null.
   */
  private static Activity activity;
  /**
   * Per-instance and optional; every use is null-checked, so results still reach MSSdk's listener
   * without it.
   */
  private PurchaseCallback callback;

  /**
   * Keys are "OneStoreOrder" plus the product id, so product id gem_100 is stored under
   * OneStoreOrdergem_100; at most one cached order per product is kept.
   */
  public OrderCache getOrder(String sku) {
    return (OrderCache) PrefsStore.getInstance(activity).get("OneStoreOrder" + sku);
  }

  public void removeOrder(String sku) {
    PrefsStore.getInstance(activity).remove("OneStoreOrder" + sku);
  }

  /**
   * Replaces the static activity and client but does not set the singleton; only getInstance does
   * that.
   */
  public OneStoreBilling(Activity activity) {
    OneStoreBilling.activity = activity;
    PurchasesUpdatedListener purchasesUpdatedListener = (iapResult, purchases) -> {
      // Each delivered purchase goes through notifyPurchase for verification; a failed result, or
      // a success with a null list, is reported through notifyFailure.
      if (iapResult.isSuccess() && purchases != null) {
        Logger.i(TAG, "PurchaseUpdated:" + purchases.size());
        if (purchases.size() > 0) {
          for (PurchaseData purchase : purchases) {
            Logger.i(TAG, "PurchaseUpdated:" + purchase.getProductId());
            notifyPurchase(purchase);
          }
        }
      } else {
        notifyFailure(iapResult.getResponseCode(), iapResult.getMessage());
      }
    };
    purchaseClient =
        PurchaseClient.newBuilder(activity).setListener(purchasesUpdatedListener).build();
  }

  /**
   * Receives queryPurchases results: a list goes through onLoadPurchases, and a failure goes to
   * handleErrorCode, which may prompt login or an update.
   */
  private final PurchasesListener purchasesListener = (result, list) -> {
    if (result.isSuccess() && list != null) {
      onLoadPurchases(list);
    } else {
      handleErrorCode(result);
    }
  };

  private final ConsumeListener consumeListener = new ConsumeListener() {
    @Override public void onConsumeResponse(IapResult result, PurchaseData purchaseData) {
      if (result.isSuccess()) {
        Logger.i(TAG, "ConsumeAsyncSuccess");
        // Dropping the cached order matters: left in place with its notified flag set, the next
        // purchase of the same product would be consumed without server verification.
        removeOrder(purchaseData.getProductId());
        if (callback != null) {
          callback.onConsumeSuccess(purchaseData, result);
        }
      } else {
        handleErrorCode(result);
      }
    }
  };
  /**
   * Only logs; a successful login does not retry the action that failed.
   */
  private final IapResultListener loginListener = result -> Logger.i(TAG, result.getMessage());

  private final IapResultListener updateListener = result -> {
    if (result.isSuccess()) {
      // After the store app is updated or installed, owned purchases are queried again and run
      // through notifyPurchase.
      queryPurchases();
    } else {
      Logger.e(TAG, "launchUpdateOrInstall() got an error response code: " + result.getResponseCode());
    }
  };
  /**
   * Returns the singleton without creating it, so it is null until getInstance has run.
   */
  static public OneStoreBilling peekInstance() {
    return instance;
  }

  /**
   * Needs both the client and the activity; the dialog's Yes button starts the store's login flow,
   * while No only closes it.
   */
  private void promptLogin(){
    Logger.i(TAG, "loadLoginFlow()");
    if (purchaseClient == null) {
      Logger.i(TAG, "PurchaseClient is not initialized");
      return;
    }
    if ((activity==null))return;
    // 如果需要登录，则引导用户登录 ONE store 账户
    showDialog("원스토어 계정 정보를 확인 할 수 없습니다. 로그인 하시겠습니까?", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        purchaseClient.launchLoginFlowAsync(activity, loginListener);
      }
    });
  }

  private void launchUpdate() {
    if (activity != null) {
      purchaseClient.launchUpdateOrInstallFlow(activity, updateListener);
    }
  }

  /**
   * Owned inapp purchases come back through purchasesListener into notifyPurchase, the same path a
   * fresh purchase takes.
   */
  public void queryPurchases() {
    runWhenReady(() -> {
      Logger.i(TAG, "loadPurchases()");
      purchaseClient.queryPurchasesAsync("inapp", purchasesListener);
    });
  }

  /**
   * Clearing the activity makes the next getInstance build a new instance and client.
   */
  public void disconnect() {
    if (purchaseClient != null) {
      purchaseClient.endConnection();
      purchaseClient = null;
      activity = null;
    }
  }

  private void queryProductDetails(List<String> productIds,
      ProductDetailsListener productDetailsListener) {
    runWhenReady(() -> {
      ProductDetailsParams queryProductDetailsParams = ProductDetailsParams.newBuilder()
          .setProductType("inapp")
          .setProductIdList(productIds)
          .build();

      purchaseClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsListener);
    });
  }

  /**
   * Four cases, chosen from the cached order: already notified means consume at once without
   * verifying again; a different SdkConfig.uuid means return and leave the purchase alone; a match
   * for this user copies its price into SdkConfig.productPrice; no entry builds one with the
   * developer payload as order id and the current user and price.
   */
  private void notifyPurchase(PurchaseData purchaseData) {
    Logger.w(TAG, "consumeItem() :: getProductId - " + purchaseData.getProductId()
        + " getPurchaseId -" + purchaseData.getPurchaseId()
    );
    OrderCache info=getOrder(purchaseData.getProductId());
    if (info != null) {
      if (info.isNotified()) {
        Logger.w(TAG, "Notified, direct consume!");
        consumePurchase(purchaseData);
        return;
      }
      if (!info.getUuid().equals(SdkConfig.uuid)) {
        Logger.w(TAG, "Different user");
        return;
      }
      // productPrice must hold numeric text, because the verify callback parses it as a double.
      // For example, "4.99" logs 4.99 to analytics, and "0" logs nothing.
      SdkConfig.productPrice=info.getPrice();
      Logger.i(TAG,"ReadOrderChase:"+info.toString());
    }else {
      info = new OrderCache.OrderCacheBuilder().setProductId(purchaseData.getProductId())
              .setOrderId(purchaseData.getDeveloperPayload())
              .setChannel("OneStore")
              .setUuid(SdkConfig.uuid)
              .setPrice(SdkConfig.productPrice)
              .build();
    }

    // Effectively final copy for use inside the anonymous callback.
    OrderCache finalInfo = info;
    PaymentApi.verifyOneStoreOrder(purchaseData.getOriginalJson(),
            purchaseData.getSignature(),
            purchaseData.getDeveloperPayload(),
            new ResponseCallback() {
              @Override public void onSuccess(Object object) {}

              // Only the exact body "ok" counts as verified; any other body is reported with
              // uploadLog and code -1.
              @Override public void onSuccess(String s) {
                if (s.equals("ok")) {
                  final double price = Double.parseDouble(SdkConfig.productPrice);
                  if (price != 0) {
                    Analytics.getInstance()
                            .logPurchase(purchaseData.getDeveloperPayload(), price);
                  }
                  // The order is marked notified and saved before consuming, so if the consume
                  // fails, a later notifyPurchase of this purchase consumes it directly instead of
                  // verifying and logging analytics again.
                  finalInfo.setNotified(true);
                  saveOrder(purchaseData.getProductId(), finalInfo);
                  consumePurchase(purchaseData);
                  if (callback != null) {
                    callback.onPurchaseSuccess(purchaseData.getProductId());
                  }
                  Logger.i(TAG, "OneStoreNotifySuccess");
                  notifySuccess(JSON.toJSONString(finalInfo));
                } else {
                  uploadLog(purchaseData,"OneStoreNotifyFailed");
                  notifyFailure(-1, "OneStoreNotifyFailed");
                }
              }

              // A failed request reports code -2 and, unlike a rejected body, uploads no log and
              // leaves the purchase unconsumed.
              @Override public void onFailed(int code, String msg) {
                notifyFailure(-2, "OneStoreNotifyFailed::" + msg);
              }
            });

  }

  /**
   * A new instance is built only when none exists or disconnect has cleared the activity;
   * otherwise the activity argument is ignored and the existing instance keeps its earlier one.
   */
  public static OneStoreBilling getInstance(Activity activity) {
    if (instance == null || OneStoreBilling.activity == null) {
      instance = new OneStoreBilling(activity);
    }
    return instance;
  }

  /**
   * A later call replaces the earlier callback.
   */
  public void setCallback(PurchaseCallback callback) {
    this.callback = callback;
  }

  private void onLoadPurchases(List<PurchaseData> purchaseDataList) {
    Logger.d(TAG, "onLoadPurchaseInApp() :: purchaseDataList - " + purchaseDataList.toString());
    if (purchaseDataList.size() > 0) {
      for (PurchaseData purchaseData : purchaseDataList) {
        notifyPurchase(purchaseData);
        Logger.i(TAG, "onLoadPurchaseInApp() ::" + purchaseData.getProductId());
      }
    }
  }

  /**
   * Step1 queryProductDetails
   *
   * @param productId productId
   */
  public void launchPurchase(String productId,String payload) {
    // A null or empty id returns after logging, without notifying MSSdk's listener or the
    // callback.
    if (productId == null || productId.isEmpty()) {
      Logger.w(TAG, "ProductId invalid");
      return;
    }

    List<String> productIds = new ArrayList<>(1);
    productIds.add(productId);
    Logger.i(TAG, "launchPurchase::" + productId);
    queryProductDetails(productIds, (result, productDetails) -> {
      if (result.isSuccess()) {
        if (productDetails != null) {
          // Each returned detail starts its own purchase flow with the same payload; an empty list
          // starts none and reports nothing.
          for (ProductDetail detail : productDetails) {
            Logger.i(TAG, "QueryPurchaseDetailSuccess" + detail.toString());
            launchPurchaseFlow(detail,payload);
          }
        }
      } else {
        notifyFailure(result.getResponseCode(), result.getMessage());
      }
    });
  }

  private void connectAndRun(Runnable runAfterConnected) {
    // The queued task runs from onSetupFinished; each call starts a new connection attempt.
    purchaseClient.startConnection(new PurchaseClientStateListener() {
      @Override public void onServiceDisconnected() {
        connected = false;
      }

      @Override public void onSetupFinished(IapResult result) {
        Logger.i(TAG, "OneStore setup finished");
        connected = true;
        runAfterConnected.run();
      }
    });
  }

  /**
   * Step2 launchPurchaseFlow
   *
   * @param detail productDetail
   */
  public void launchPurchaseFlow(ProductDetail detail,String payload) {
    runWhenReady(
        () -> {
          // The payload comes back as PurchaseData's developer payload, which notifyPurchase uses
          // as the order id and sends for verification; the outcome arrives in the constructor's
          // PurchasesUpdatedListener, not here.
          final PurchaseFlowParams purchaseFlowParams = PurchaseFlowParams.newBuilder()
              .setDeveloperPayload(payload)
              .setProductType("inapp")
              .setProductId(detail.getProductId())
              .build();
          purchaseClient.launchPurchaseFlow(activity, purchaseFlowParams);
          Logger.i(TAG, "launchPurchaseFlowAsync");
        }
    );
  }

  private void uploadLog(PurchaseData data,String message) {

    // Sends the raw purchase and signature to the server after verification was refused.
    AccountRequests.reportPaymentFailure(
            data.getOriginalJson(),
            data.getSignature(),
            data.getProductId(),
            data.getPurchaseTime(),
            message,
            new ResponseCallback() {
              @Override public void onFailed(int code, String message) {
                Logger.w(TAG, message);
              }

              @Override public void onSuccess(String response) {
                Logger.i(TAG, "Upload onSuccess : " + response);
                try {
                  ApiResponse<String> apiResponse =
                          JSON.parseObject(response, new TypeReference<ApiResponse<String>>() {});
                  // Only a reply whose messageCode is 10770 consumes the purchase; any other code,
                  // or a reply that fails to parse, leaves it unconsumed and only logs.
                  if (apiResponse.messageCode == 10770) {
                    Logger.i(TAG, "Upload log success");
                    consumePurchase(data);
                  }
                } catch (Exception e) {
                  Logger.w(TAG, e.getMessage());
                }
              }

              @Override public void onSuccess(Object object) {

              }
            });
  }

  /**
   * Step3 consumeAsync
   *
   * @param purchaseData purchaseData
   */
  private void consumePurchase(PurchaseData purchaseData) {
    runWhenReady(() -> {
      // The consume result goes to consumeListener, which removes the cached order on success.
      ConsumeParams consumeParams = ConsumeParams.newBuilder()
          .setPurchaseData(purchaseData)
          .setDeveloperPayload(purchaseData.getDeveloperPayload())
          .build();
      purchaseClient.consumeAsync(consumeParams, consumeListener);
      Logger.i(TAG, "ConsumeAsync");
    });
  }

  /**
   * Runs the task at once when connected; otherwise it connects first and runs it when setup
   * finishes.
   */
  private void runWhenReady(Runnable runnable) {
    if (connected) {
      runnable.run();
    } else {
      connectAndRun(runnable);
    }
  }

  /**
   * Does nothing without an activity; the dialog is built on the UI thread, and No has no
   * listener, so it only closes the dialog.
   */
  private void showDialog(String message, DialogInterface.OnClickListener onClickListener) {
    if (activity != null) {
      activity.runOnUiThread(() -> new AlertDialog.Builder(activity).setMessage(message)
          .setPositiveButton("Yes", onClickListener)
          .setNegativeButton("No", null)
          .create()
          .show());
    }
  }

  /**
   * PurchaseCallback接口定义了购买、消耗结果的回调方法。
   */
  public interface PurchaseCallback {
    /**
     * Receives the verified product id, not JSON.
     */
    void onPurchaseSuccess(String json);

    /**
     * Called from notifyFailure and from handleErrorCode for codes other than 10 and 11.
     */
    void onPurchaseError(String error);

    void onConsumeSuccess(PurchaseData purchaseData, IapResult consumeResult);
  }

  private void handleErrorCode(IapResult result) {
    // 10: 需要登录, 11: 需要更新
    if (result.getResponseCode() == 10) {
      Logger.i(TAG, "handleErrorCode() NEED_LOGIN");
      promptLogin();
    }else if (result.getResponseCode() == 11){
      Logger.i(TAG, "handleErrorCode() NEED_UPDATE");
      launchUpdate();
    } else {
      // Codes other than 10 and 11 reach only the PurchaseCallback, not MSSdk's listener; for
      // example message "Failed" with code 3 becomes "Failed(3)".
      String errorMessage = result.getMessage() + "(" + result.getResponseCode() + ")";
      Logger.w(TAG, "handleErrorCode() error: " + errorMessage);
      if (callback != null) {
        callback.onPurchaseError(errorMessage);
      }
    }
  }

  private void notifyFailure(int code, String msg) {
    // Reports to MSSdk's listener under the PAY tag first, then to the callback if one is set.
    MSSdk.mfContext.listener.onFailed(IMSListener.PAY, code, msg);
    if (callback != null) {
      callback.onPurchaseError(msg);
    }
  }

  private void notifySuccess(String msg) {
    // Only MSSdk's listener hears of success here; the callback gets onPurchaseSuccess separately.
    MSSdk.mfContext.listener.onSuccess(IMSListener.PAY, msg);
  }

  public void saveOrder(String sku, OrderCache orderInfo) {
    // Overwrites any earlier order for the same product id.
    PrefsStore.getInstance(activity).put("OneStoreOrder" + sku, orderInfo);
  }

}
