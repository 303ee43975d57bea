/*
 * Robolectric tests of the app's web-page screens. Each test opens a screen from the main screen's
 * navigation drawer, reads back the URL its WebView was asked to load, and fetches that page with
 * HttpUtils to check its content. The cart test then calls the WebViewClient and WebChromeClient
 * callbacks by hand to walk from the cart to an order confirmation: link override, then page
 * start, then a JavaScript alert. setUp runs in a fixed order: server, installPlayStore, bridge
 * token, then the main screen, which is passed to TalbeTixViewManagerTest.takeover.
 */
package com.talbetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.squareup.okhttp.FormEncodingBuilder;
import com.talbetix.TestHost;
import com.talbetix.android.utils.ApiUrls;
import com.talbetix.android.utils.HttpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The in-app web pages. The device's WebView loads nothing here, so the test fetches each page as it would. */
@RunWith(RobolectricTestRunner.class)
public class TalbeTixWebViewTest {

    private TalbeTixApplication app;
    /**
     * Main screen built in setUp; drawer() and the first TestHost.follow of each test read from
     * it.
     */
    private TalbeTixViewManager main;

    @Before
    public void setUp() {
        app = (TalbeTixApplication) RuntimeEnvironment.getApplication();
        TestHost.server();
        TestHost.installPlayStore(app);
        // Called only for its effect before the main screen is built; the returned token is not
        // kept.
        app.getBridgeToken();
        main = TestHost.mainScreen();
        TalbeTixViewManagerTest.takeover(main);
    }

    @Test
    public void cartOrderLeadsToItsConfirmationAndBackCloses() throws Exception {
        // Puts brand 1004 on the server as a wish-list entry before the cart opens; the cart
        // page's Coastal Bay Chardonnay check depends on it.
        new HttpUtils().postRequest(ApiUrls.getSaveWineUrl(app), new FormEncodingBuilder()
                .add("brandid", "1004").add("wishlist", "true").add("entryid", "1"));
        drawer().performIdentifierAction(R.id.cart_pending_orders, 0);
        CartWebView cart = TestHost.follow(main, CartWebView.class);
        WebView cartView = cart.findViewById(R.id.webview);
        String cartUrl = shadowOf(cartView).getLastLoadedUrl();
        assertEquals(ApiUrls.getCartUrl(app), cartUrl);
        String page = new HttpUtils().getText(cartUrl);
        assertTrue(page.contains("Coastal Bay Chardonnay"));

        // Takes the first href on the page that carries an orderID. The HTML escapes & as &amp;,
        // so it is unescaped before being resolved against the cart URL; for example
        // place?orderID=7&amp;x=1 becomes place?orderID=7&x=1 beside the cart path.
        Matcher link = Pattern.compile("href=\"([^\"]*orderID=[^\"]*)\"").matcher(page);
        assertTrue(link.find());
        String placeOrder = URI.create(cartUrl).resolve(link.group(1).replace("&amp;", "&")).toString();
        WebViewClient client = shadowOf(cartView).getWebViewClient();
        // True means the client handled the navigation itself, and the next assert shows it did so
        // by loading the link in the same view.
        assertTrue(client.shouldOverrideUrlLoading(cartView, placeOrder));
        assertEquals(placeOrder, shadowOf(cartView).getLastLoadedUrl());
        // The place-order URL is requested before onPageStarted fires, which is the order a real
        // WebView would follow; that page start is what finishes the cart screen.
        new HttpUtils().getText(placeOrder);
        client.onPageStarted(cartView, placeOrder, null);
        assertTrue(cart.isFinishing());

        CartConfirmationWebView confirmation = TestHost.follow(cart, CartConfirmationWebView.class);
        WebView orderView = confirmation.findViewById(R.id.webview);
        String orderUrl = shadowOf(orderView).getLastLoadedUrl();
        // The confirmation screen builds its URL from the orderID query parameter of the
        // place-order link, so both screens refer to the same order.
        assertEquals(ApiUrls.getOrderUrl(app, Uri.parse(placeOrder).getQueryParameter("orderID")), orderUrl);
        assertTrue(new HttpUtils().getText(orderUrl).contains("Your order of Coastal Bay Chardonnay is confirmed."));
        // an alert the order page raises is answered, so its script goes on
        boolean[] answered = new boolean[1];
        // The one-element array lets the lambda record the callback, because a captured local must
        // be effectively final.
        assertTrue(shadowOf(orderView).getWebChromeClient().onJsAlert(orderView, orderUrl, "Thank you",
                new JsResult(result -> answered[0] = true)));
        assertTrue(answered[0]);
        confirmation.onBackPressed();
        assertTrue(confirmation.isFinishing());
    }

    @Test
    public void profilePageKeepsLinksInsideAndHomeCloses() throws Exception {
        drawer().performIdentifierAction(R.id.my_profile, 0);
        TalbeTixWebView profile = TestHost.follow(main, TalbeTixWebView.class);
        WebView view = profile.findViewById(R.id.webview);
        String url = shadowOf(view).getLastLoadedUrl();
        assertEquals(ApiUrls.getProfileUrl(app), url);
        assertTrue(new HttpUtils().getText(url).contains("<h1>My Profile</h1>"));

        String subscription = ApiUrls.getSubscriptionUrl(app);
        // A subscription link followed from the profile stays in this WebView: the override
        // returns true and the view's last loaded URL becomes that link.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, subscription));
        assertEquals(subscription, shadowOf(view).getLastLoadedUrl());
        // android.R.id.home is the action bar's up button; selecting it finishes the profile
        // screen.
        shadowOf(profile).clickMenuItem(android.R.id.home);
        assertTrue(profile.isFinishing());
    }

    /**
     * Menu of the main screen's NavigationView; performIdentifierAction on it acts as a tap on
     * that drawer item.
     */
    private Menu drawer() {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }
}
