/*
 * Implements Authorizer with a single device sign-in. initAuthorizer and login both post the
 * Android id and save whatever user comes back, ignoring the user passed to login. signIn builds
 * the request with the shared HttpUtils headers and parameters, maps the JSON reply onto
 * UserResult and rejects any reply without a positive uid. Password and profile changes answer
 * false, and sync saves the given user as it is.
 */
package com.ZaldaTo.core;

import android.content.Context;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.RecException;
import com.ZaldaTo.common.User;
import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.common.utils.HttpUtils;
import com.ZaldaTo.common.utils.Result;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.methods.HttpPost;

/**
 * Signs the device in with the SDK server (device_login by Android id) and keeps the returned
 * user. Created reflectively from recplay_authorizer in plugin_config.
 */
public class SdkAuthorizer extends Authorizer {

    private final Context mContext;

    protected SdkAuthorizer(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public void initAuthorizer() throws RecException {
        save(signIn());
    }

    @Override
    public User login(User user) throws RecException {
        User signedIn = signIn();
        save(signedIn);
        return signedIn;
    }

    /**
     * Throws unless the server answers result_code 1 with a user whose uid is positive, since
     * getUser treats any other uid as signed out.
     */
    private User signIn() throws RecException {
        // RecPlay.initialize must have set API_HOST first; otherwise the string concatenation
        // makes the URL start with null.
        HttpPost post = new HttpPost(Constants.API_HOST + "/v2_user/device_login?ysx_api_version=2.0");
        HttpUtils.setHeaders(post, null);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("udid", AndroidUtils.getAndroidId(mContext));
        HttpUtils.addParams(mContext, post, params);
        UserResult result;
        try {
            // Only network errors are wrapped, so callers see a single RecException type for
            // transport failures.
            result = HttpUtils.fromResponse(HttpUtils.getHttpClient().execute(post), UserResult.class, true);
        } catch (IOException e) {
            throw new RecException("device login failed: " + e.getMessage());
        }
        // A reply with result_code 1 and uid 0 still fails here, and the message then shows
        // result_code = 1.
        if (result == null || !result.isSuccess() || result.result_data == null || result.result_data.getUid() <= 0) {
            throw new RecException("device login failed, result_code = " + (result == null ? null : result.getResult_code()));
        }
        return result.result_data;
    }

    @Override
    public boolean changePassword(String password, String old_p, String new_p) {
        return false;
    }

    @Override
    public void release() {
    }

    @Override
    public boolean sync(Context context, User user) {
        save(user);
        return true;
    }

    @Override
    public boolean updateUserInfo(User newUser, String userName) {
        return false;
    }

    /** Reply of device_login; public so HttpUtils can create it. */
    public static class UserResult extends Result {
        /**
         * signIn reads this private field directly, which Java allows from the enclosing class;
         * the field is filled by JSON mapping.
         */
        private User result_data;
    }
}
