/*
 * Sends app events (login, registration, purchases and named custom events) to AppsFlyer, Facebook
 * App Events and Firebase Analytics through one shared instance. Every method except
 * logCustomEvent returns at once when SdkConfig.statisticsEnabled is false. Several events are
 * made once-per-install by flag entries in a PrefsStore, and logPurchase keeps a stored list of
 * purchase keys it has already sent. The static firebaseAnalytics starts null and is dereferenced
 * by each method that sends events, so it has to be assigned before any of them runs.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syrelia.sdk.MSSdk;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import model.SdkConstants;

import sdk.api.SdkConfig;

import util.PrefsStore;

public class Analytics {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static Analytics instance = new Analytics();

    /**
     * Public and static so code outside this class can assign the Firebase client that every
     * sending method shares.
     */
    public static FirebaseAnalytics firebaseAnalytics = null;


    public static Analytics getInstance() {
        return instance;
    }

    /**
     * Gets its store from ctx instead of SdkConfig.prefsStore, so it does not depend on that field
     * being set.
     */
    public void logActiveApp(Context ctx, String level) {
        if (!SdkConfig.statisticsEnabled) {
            return;
        }

        // only marks the first activation, nothing is reported
        PrefsStore prefsStore = PrefsStore.get(ctx);
        String value = prefsStore.getAsString("ActiveApp");
        if (value != null) {
            return;
        }
        PrefsStore.get(ctx).put("ActiveApp", "1");
    }

    public void logLogin() {
        if (!SdkConfig.statisticsEnabled) {
            return;
        }

        // Sent on every call with no once-only check, unlike the open and register events.
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("AP_LOGIN", "af_login");
        eventValue.put("af_customer_user_id", "");
        String eventName = "af_login";
        AppsFlyerLib.getInstance().logEvent(MSSdk.mContext, eventName, eventValue);

        com.facebook.appevents.AppEventsLogger.newLogger(MSSdk.mContext).logEvent("Login");
        firebaseAnalytics.logEvent("login", null);
    }

    public void logOpenSdkLogin() {
        if (!SdkConfig.statisticsEnabled) {
            return;
        }

        // reported only once per install
        PrefsStore prefsStore = SdkConfig.prefsStore;
        // With no store there is no way to remember the event, so nothing is sent rather than
        // risking duplicates.
        if (prefsStore == null) {
            return;
        }
        String value = prefsStore.getAsString("OpenSdkLogin");
        if (value != null) {
            return;
        }
        // The flag is written before the sends, so if a send throws, the event is still marked as
        // done and is not retried.
        SdkConfig.prefsStore.put("OpenSdkLogin", "1");
        Map<String, Object> eventValue = new HashMap<>();
        String eventName = "OpenSdkLogin";
        AppsFlyerLib.getInstance().logEvent(MSSdk.mContext, eventName, eventValue);

        com.facebook.appevents.AppEventsLogger.newLogger(MSSdk.mContext).logEvent(eventName);
        firebaseAnalytics.logEvent(eventName,null);
    }

    /**
     * Not gated by SdkConfig.statisticsEnabled, so it sends whenever called.
     */
    public void logCustomEvent(Context context,String name) {
        // The Facebook logger gets SdkConfig.facebookAppId explicitly here, and the caller's
        // context is used instead of MSSdk.mContext.
        com.facebook.appevents.AppEventsLogger.newLogger(context,SdkConfig.facebookAppId).logEvent(name);
        AppsFlyerLib.getInstance().logEvent(context,name,null);
        firebaseAnalytics.logEvent(name,null);
    }

    public void logClickRegist() {
        if (!SdkConfig.statisticsEnabled) {
            return;
        }

        // reported only once per install
        PrefsStore prefsStore = SdkConfig.prefsStore;
        if (prefsStore == null) {
            return;
        }
        String value = prefsStore.getAsString("ClickSdkRegist");
        if (value != null) {
            return;
        }
        SdkConfig.prefsStore.put("ClickSdkRegist", "1");
        Map<String, Object> eventValue = new HashMap<>();
        String eventName = "ClickSdkRegist";
        AppsFlyerLib.getInstance().logEvent(MSSdk.mContext, eventName, eventValue);

        com.facebook.appevents.AppEventsLogger.newLogger(MSSdk.mContext).logEvent(eventName);
        firebaseAnalytics.logEvent(eventName,null);
    }

    public void logCompleteRegistration(Context context) {
        if (!SdkConfig.statisticsEnabled) {
            return;
        }

        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_registration_method", "all");
        eventValue.put("af_customer_user_id", "");
        String eventName = "af_complete_registration";
        AppsFlyerLib.getInstance().logEvent(context, eventName, eventValue);

        // Firebase receives its standard sign-up event rather than a custom name.
        com.facebook.appevents.AppEventsLogger.newLogger(context,SdkConfig.facebookAppId).logEvent("fb_mobile_complete_registration");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP,null);
    }

    /**
     * purchaseKey is the key used to report each purchase once.
     */
    public void logPurchase(String purchaseKey, double revenue) {
        if (!SdkConfig.statisticsEnabled) {
            return;
        }

        // each key is reported only once; reported keys are kept in the store
        PrefsStore prefsStore = SdkConfig.prefsStore;
        // With no store the dedup step is skipped but the purchase is still sent, unlike the
        // once-only events, which return when the store is null.
        if (prefsStore != null) {
            // Keys are matched with equals. Example: with ["a","b"] stored, a second call for "a"
            // returns here, while a call for "c" falls through and stores ["a","b","c"].
            TypedList<String> typedList = (TypedList) prefsStore.getAsObject("PayEvent");
            if (typedList != null && typedList.contains(purchaseKey)) {
                return;
            }
            // Reaching here means the key is new: an existing list is extended, otherwise a new
            // list is started holding just this key.
            if (typedList != null && !typedList.contains(purchaseKey)) {
                typedList.add(purchaseKey);
                SdkConfig.prefsStore.put("PayEvent", typedList);
            } else {
                typedList = new TypedList<String>();
                typedList.add(purchaseKey);
                // The whole list is written back each time, so it grows by one entry per distinct
                // purchase key.
                SdkConfig.prefsStore.put("PayEvent", typedList);
            }
        }

        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_revenue", revenue);
        eventValue.put("af_content_type", "category_a");
        eventValue.put("af_content_id", "product_id");
        eventValue.put("af_currency", SdkConstants.currency);
        String eventName = "af_purchase";
        AppsFlyerLib.getInstance().logEvent(MSSdk.mContext, eventName, eventValue);

        // BigDecimal.valueOf goes through Double.toString, so 4.99 becomes exactly 4.99 rather
        // than its binary expansion; Currency.getInstance needs an ISO 4217 code in
        // SdkConstants.currency.
        com.facebook.appevents.AppEventsLogger.newLogger(MSSdk.mContext,SdkConfig.facebookAppId).logPurchase(BigDecimal.valueOf(revenue), Currency.getInstance(SdkConstants.currency));
        Bundle bundle = new Bundle();
        bundle.putDouble("value", revenue);
        bundle.putString("currency", "USD");
        firebaseAnalytics.logEvent("pay", bundle);
    }
}
