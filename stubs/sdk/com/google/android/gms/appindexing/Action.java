// Stand-in for Play services App Indexing's Action (Google's indexing service, not had here).
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {

    final String type;
    final String title;
    final Uri url;

    private Action(String type, String title, Uri url) {
        this.type = type;
        this.title = title;
        this.url = url;
    }

    public static Action newAction(String type, String title, Uri url) {
        return new Action(type, title, url);
    }
}
