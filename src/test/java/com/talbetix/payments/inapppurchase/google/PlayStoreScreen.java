package com.talbetix.payments.inapppurchase.google;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.Button;

import com.android.vending.billing.PlayStorePurchaseActivity;
import com.talbetix.TestHost;
import com.talbetix.android.MyWinesLoadDefaultDB;
import com.talbetix.android.R;
import com.talbetix.android.TalbeTixStartup;
import com.talbetix.android.TalbeTixViewManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** The device's side of the purchase screens: the Play Store's screen the app starts, and its answer handed back. */
final class PlayStoreScreen {

    private PlayStoreScreen() {
    }

    /** Runs the store's purchase screen the app started and hands its result to the app, as the framework would. */
    static void answer(Activity app) {
        Activity store = TestHost.follow(app, PlayStorePurchaseActivity.class);
        deliver(app, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
    }

    /** As answer, but the screen reports a purchase with this data and signature. */
    static void answer(Activity app, String purchaseJson, String signature) {
        TestHost.follow(app, PlayStorePurchaseActivity.class);
        deliver(app, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchaseJson).putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    private static void deliver(Activity app, int resultCode, Intent data) {
        shadowOf(app).callOnActivityResult(shadowOf(app).getLastIntentSenderRequest().requestCode, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the billing helper's answers (sent from its own thread) reach the screen. */
    static void settle() {
        final long end = System.currentTimeMillis() + 300;
        TestHost.runUntil(() -> System.currentTimeMillis() > end);
    }

    /** Not made with any key: a purchase carrying it can only be refused. */
    static final String SIGNATURE = "c2lnbmVk";

    static String purchase(String sku) {
        return "{\"orderId\":\"GPA.0001\",\"packageName\":\"com.talbetix.android\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":0,\"purchaseState\":0,\"purchaseToken\":\"token-" + sku + "\"}";
    }

    /** The main screen as a later launch opens it, after a first launch installed the app's data. */
    static TalbeTixViewManager mainScreen() {
        final Application app = RuntimeEnvironment.getApplication();
        TalbeTixStartup first = Robolectric.buildActivity(TalbeTixStartup.class).setup().get();
        TestHost.follow(first, MyWinesLoadDefaultDB.class);
        TestHost.runUntil(() -> !app.getSharedPreferences("android-welcome", 0).getBoolean("IsFirstTimeLaunch", true));
        TalbeTixStartup again = Robolectric.buildActivity(TalbeTixStartup.class).setup().get();
        return TestHost.follow(again, TalbeTixViewManager.class);
    }

    /** Picks an item of the main screen's drawer. */
    static void drawer(Activity main, int item) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
    }

    /** Waits until the app shows an alert with this message. */
    static AlertDialog dialogWith(final String message) {
        TestHost.runUntil(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && message.equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage())));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Taps the alert's only button. */
    static void ok(AlertDialog dialog) {
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        (ok.getVisibility() == View.VISIBLE ? ok : dialog.getButton(DialogInterface.BUTTON_NEUTRAL)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Button button(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return (Button) found.get(0);
    }
}
