/*
 * Uploads one image per intent to S3. IntentService passes each intent to onHandleIntent on its
 * worker thread, one after another. The method reads the whole file or content Uri into memory,
 * describes it as a JPEG of that length, builds a client and puts the bytes under the given bucket
 * and key. Any failure on the way is logged with the source and target, not rethrown.
 */
package com.talbetix.amazon.s3_transfer_manager.network;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Uploads the photo in the intent's data to Amazon S3 as object "<timestamp>.jpg" in bucket
 * "bucket" (see NetworkServiceLauncher). The data is a plain file path or a content:// Uri.
 */
public class NetworkService extends IntentService {

    private static final String TAG = "NetworkService";
    private static final String AWS_ACCESS_KEY = "YOUR_AWS_ACCESS_KEY";
    private static final String AWS_SECRET_KEY = "YOUR_AWS_SECRET_KEY";

    public NetworkService() {
        super(TAG);
    }

    /** The intent is ACTION_SEND with the file as data and extras "bucket" and "timestamp". */
    @Override
    protected void onHandleIntent(Intent intent) {
        Uri uri = intent.getData();
        String bucket = intent.getStringExtra("bucket");
        String key = intent.getStringExtra("timestamp") + ".jpg";

        try {
            InputStream in = (uri.getScheme() == null)
                    ? new FileInputStream(uri.getPath())
                    : getContentResolver().openInputStream(uri);
            // The whole image is buffered so its exact byte count is known for the metadata before
            // the upload starts.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            in.close();

            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(bytes.size());
            metadata.setContentType("image/jpeg");

            AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials(AWS_ACCESS_KEY, AWS_SECRET_KEY));
            // The system property, when set, points the client at another endpoint; otherwise the
            // public S3 endpoint is used.
            client.setEndpoint(System.getProperty("talbetix.s3.endpoint", "https://s3.amazonaws.com"));
            // Path-style access puts the bucket in the URL path rather than in the host name.
            client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            client.putObject(bucket, key, new ByteArrayInputStream(bytes.toByteArray()), metadata);
            Log.d(TAG, "Uploaded " + bucket + "/" + key);
        } catch (Exception e) {
            Log.e(TAG, "Upload of " + uri + " to " + bucket + "/" + key + " failed", e);
        }
    }
}
