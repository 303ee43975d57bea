/*
 * Sends HTTP requests and returns response bodies as strings, and copies a URL's content into a
 * file. The two static post methods each build their own Apache DefaultHttpClient, read the body
 * only on status 200 and shut that client down before returning. Their failures therefore come
 * back as an empty or partial string rather than an exception. The instance methods instead share
 * one static OkHttpClient, let IOException reach the caller and return the body whatever the
 * status code, with postText using the streaming body from WineSearchUtils.
 */
package com.talbetix.android.utils;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpUtils {

    /**
     * Shared by every HttpUtils instance; postRequest, postText and getText all send through it,
     * while the two static post methods never use it.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static String postForString(String url) {
		StringBuilder builder = new StringBuilder();
		// A fresh client per call; its connection manager is shut down at the end on every path,
		// since both catch blocks fall through to that shutdown.
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			HttpResponse response = client.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Any other status skips the read, so the method returns an empty string.
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				// readLine drops line breaks, so a body of "a\nb" comes back as "ab".
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
			}
		} catch (ClientProtocolException e) {

			// Aborting releases the request; whatever text was read before the failure is still
			// returned.
			httpPost.abort();
		} catch (IOException e) {
			httpPost.abort();
		}
		client.getConnectionManager().shutdown();
		return builder.toString();
	}

	public static String postFormForString(String url,
			List<NameValuePair> nameValuePairs) {
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			// The pairs are sent URL-encoded as the form body; an encoding failure here is an
			// IOException and ends in the same abort path.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = client.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
			}
		} catch (ClientProtocolException e) {

			httpPost.abort();
		} catch (IOException e) {
			httpPost.abort();
		}
		client.getConnectionManager().shutdown();
		return builder.toString();
	}

	public String postRequest(String url, FormEncodingBuilder formData) throws IOException {
		RequestBody formBody = formData.build();
		Request request = new Request.Builder().url(url).post(formBody).build();
		// A non-2xx response is not an error here and its body is returned as well; failures to
		// send or read raise IOException.
		return client.newCall(request).execute().body().string();
	}

    /**
     * Post the given string as a text/x-markdown request body
     *
     * @param url String
     * @param text text sent as the request body
     * @throws IOException Catch connectivity issue
     */
    public String postText(String url, String text) throws IOException {
        // Wrapping the bytes in a ByteArrayInputStream makes the body's contentLength, taken from
        // available(), equal the byte count: "hello" gives 5.
        InputStream textStream = new ByteArrayInputStream(text.getBytes());
        RequestBody textBody = WineSearchUtils.createStreamRequestBody(MediaType.parse("text/x-markdown; charset=utf-8"), textStream);
        Request request = new Request.Builder().url(url).post(textBody).build();
        return client.newCall(request).execute().body().string();
    }

	public Void downloadFile(URL url, File file) {
		try {
			URLConnection connection = url.openConnection();
			connection.connect();
			InputStream input = new BufferedInputStream(url.openStream());
			OutputStream output = new FileOutputStream(file);
			// file is the destination, overwritten in 1 KB chunks.
			byte data[] = new byte[1024];
			int count;
			// read returns -1 at end of stream, and the last read can fill less than 1024 bytes,
			// so only count bytes are written each time.
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
			// flushing output
			output.flush();
			// closing streams
			output.close();
			input.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		// Always null, since the return type is Void and errors are only printed, so callers
		// cannot tell success from failure by the result.
		return null;
	}

    public String getText(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        // Plain GET through the shared client, with the same status and error behaviour as
        // postRequest.
        return client.newCall(request).execute().body().string();
    }

}
