/*
 * On each instance-id token refresh, fetches the current Firebase token, keeps it in an instance
 * field and writes it to the debug log.
 */
package com.fennolin.origins.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInstanceIdService extends FirebaseInstanceIdService {

    private String token;

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        token = FirebaseInstanceId.getInstance().getToken();
        Log.d("FCMInstanceIdService", "token:" + token);
    }
}
