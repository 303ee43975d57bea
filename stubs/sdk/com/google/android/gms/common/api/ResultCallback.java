// Stand-in for Play services' ResultCallback (Google's services, not had here).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
