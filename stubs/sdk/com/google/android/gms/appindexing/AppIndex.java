// Stand-in for Play services App Indexing's AppIndex (Google's indexing service, not had here):
// start/end add "start <url>"/"end <url>" to the static list `reported`, which the host can read,
// and answer success at once.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public final class AppIndex {

    public static final Api API = new Api("AppIndex.API");

    public static final List<String> reported = new ArrayList<String>();

    public static final class AppIndexApi {

        public static PendingResult<Status> start(GoogleApiClient client, Action action) {
            reported.add("start " + action.url);
            return new PendingResult<Status>(Status.SUCCESS);
        }

        public static PendingResult<Status> end(GoogleApiClient client, Action action) {
            reported.add("end " + action.url);
            return new PendingResult<Status>(Status.SUCCESS);
        }
    }
}
