/*
 * Helpers for a wine search: posts a form to a search URL through HttpUtils and turns the JSON
 * reply into a list of JSON strings, and cleans text by URL-decoding then HTML-decoding it. Also
 * formats prices in the device locale, shows a no-connection dialog, and builds the streaming
 * request body that HttpUtils.postText sends. searchWines and parseSearchResults catch and print
 * their errors, so a failed request or bad reply yields an empty or partial list instead of an
 * exception.
 */
package com.talbetix.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Html;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import com.squareup.okhttp.internal.Util;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;
import com.talbetix.android.TalbeTixApplication;
import com.talbetix.android.R;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WineSearchUtils {

    /**
     * Request body of the given content type that streams the given input.
     */
    public static RequestBody createStreamRequestBody(final MediaType contentType, final InputStream inputStream) {
        // Streams the given InputStream straight into the request; writeTo reads it to its end and
        // closes it, so the content is available for one write.
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = null;
                try {
                    source = Okio.source(inputStream);
                    sink.writeAll(source);
                } finally {
                    Util.closeQuietly(source);
                }
            }

            @Override
            public long contentLength() {
                try {
                    // The reported length is the stream's available() count, which for a
                    // ByteArrayInputStream is its remaining bytes; an IOException reports 0.
                    return inputStream.available();
                } catch (IOException e) {
                    return 0;
                }
            }
        };
    }

    public static String sanitizeText(String text) {
        // Removes every pair of adjacent digits before decoding: "Merlot 2015" becomes "Merlot ",
        // and "123" becomes "3" because matching resumes after each pair.
        return WineSearchUtils.decodeHtml(text.replaceAll("[0-9][0-9]", ""), true);
    }

    public static String decodeHtml(String html, Boolean replaceHTMLPercentages) {

        // Escaping every % as %25 makes URLDecoder turn it back into a literal %, so text like
        // "15% ABV" survives instead of failing as a bad escape.
        if (replaceHTMLPercentages)
            html = html.replaceAll("%", "%25");

        try {
            // Decoding also turns + into a space; if it throws, html keeps its earlier value,
            // including any %25 escapes.
            html = URLDecoder.decode(html, "ISO-8859-1");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Html.fromHtml resolves entities such as &amp; and drops tags, returning plain text.
        return Html.fromHtml(html).toString();
    }

    public static ArrayList<String> searchWines(TalbeTixApplication globalVariable, String query, String hvScan, String url) {

        String wineSearcherJsonString = null;

        try {

            FormEncodingBuilder formBody = new FormEncodingBuilder();
            formBody.add("key", "YOUR_API_KEY");
            // Each null value is sent as an empty string, so the form always carries all five
            // fields.
            formBody.add("ud", (globalVariable.getBridgeToken() != null ? globalVariable.getBridgeToken() : ""));
            formBody.add("q", (Uri.encode(query) != null ? Uri.encode(query) : ""));
            formBody.add("geo", (globalVariable.getLocationText() != null ? globalVariable.getLocationText() : ""));
            formBody.add("hvScan", (hvScan != null ? hvScan : ""));

            HttpUtils httpUtils = new HttpUtils();
            wineSearcherJsonString = httpUtils.postRequest(url, formBody);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even when the request failed; wineSearcherJsonString is then still null and the
        // result is an empty list.
        return parseSearchResults(wineSearcherJsonString);
    }

    public static void showInternetRequiredDialog(Activity activity) {
        new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogButton))
                .setTitle(R.string.internet_required)
                .setIcon(R.drawable.ic_hello_vino)
                .setMessage(R.string.internet_try_again)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // Nothing to do; the click dismisses the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
    }

    public static String formatCurrency(String priceStr) {
        priceStr = priceStr.replaceAll("[$]", "");
        priceStr = priceStr.replaceAll("[,]", "");
        // Example: "$1,234.5" becomes "1234.5", then 1234.5, formatted in the default locale (e.g.
        // $1,234.50 under US English). An empty string after stripping gives 0, while other
        // non-numeric text throws NumberFormatException.
        double price = priceStr.length() > 0 ? Double.parseDouble(priceStr) : 0;
        // Create a currency formatter
        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
        return currencyFormatter.format(price);
    }

    /******************************* STANDARD PRIVATE METHODS *************************/

    private static ArrayList<String> parseSearchResults(String wineSearcherJsonString) {

        JSONArray wineArray;
        JSONObject wine;
        JSONObject wineSearcherJson;
        String webURL = "";
        ArrayList<String> returnArray = new ArrayList<String>();
        // One object reused for every item: each pass overwrites title and wineJSON and serializes
        // it, so every entry also carries the same winesearcherurl.
        JSONObject returnJSON = new JSONObject();

        // No response (e.g. the request failed): nothing to parse
        if (wineSearcherJsonString == null) {
            return returnArray;
        }

        // If the top-level object lacks winesearcherurl or items, parsing stops and the entries
        // added so far are returned.
        try {
            wineSearcherJson = new JSONObject(wineSearcherJsonString);
            webURL =  wineSearcherJson.getString("winesearcherurl");
            returnJSON.put("winesearcherurl", webURL);
            wineArray = wineSearcherJson.getJSONArray("items");
            // isNull is true past the end of the array and for a JSON null item, so the loop stops
            // at the first null or at the end.
            for(int i = 0;!wineArray.isNull(i); i++){
                // An item missing title or wineJSON is skipped and the loop carries on with the
                // next index.
                try {
                    wine = wineArray.getJSONObject(i);
                    returnJSON.put("title", WineSearchUtils.decodeHtml(wine.getString("title"), false));
                    returnJSON.put("wineJSON", wine.getString("wineJSON"));
                    returnArray.add(returnJSON.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnArray;
    }
}
