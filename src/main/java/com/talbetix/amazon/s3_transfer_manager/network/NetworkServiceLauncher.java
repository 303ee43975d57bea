/*
 * Starts NetworkService with a send intent that carries a content Uri plus bucket and timestamp
 * strings, so the caller needs only a Context. The class keeps no state; every call builds and
 * sends a fresh intent.
 */
package com.talbetix.amazon.s3_transfer_manager.network;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class NetworkServiceLauncher {

    public static void sendToNetworkService(Context context, Uri uri,
                                            String bucket,
                                            String timestamp) {
        
        Intent uploadToS3Intent = new Intent(context,
                NetworkService.class);
        uploadToS3Intent.setAction(Intent.ACTION_SEND);
        uploadToS3Intent.setData(uri);
        // The service can read these values only under the literal keys "bucket" and "timestamp".
        uploadToS3Intent
                .putExtra("bucket", bucket);
        uploadToS3Intent.putExtra("timestamp",
                timestamp);
        context.startService(uploadToS3Intent);
        
    }
}
