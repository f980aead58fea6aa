/*
 * Base for the login back end: a concrete subclass named in the plugin configuration is created
 * once by reflection and then shared, while this class keeps the signed-in user in shared
 * preferences. Subclasses supply initAuthorizer, login, sync, updateUserInfo and release. save and
 * getUser write and read the same preference keys, so a user stored by save is what getUser
 * rebuilds, with the password encrypted on write and decrypted on read.
 */
package com.ZaldaTo.core;

import android.content.Context;
import android.text.TextUtils;

import com.ZaldaTo.common.AES;
import com.ZaldaTo.common.RecException;
import com.ZaldaTo.common.User;
import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.common.utils.ConfigUtils;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.PreferencesUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class Authorizer {

    /**
     * Process-wide instance, set by the first getInstance call that succeeds; later calls return
     * it and ignore their context.
     */
    private static Authorizer authorizer;
    private static final String AUTH_PATH = "/.u";
    private static final String U_J = "u_j";
    private Context mContext;
    private User mUser;

    protected Authorizer(Context context) {
        mContext = context;
    }

    public abstract void initAuthorizer() throws RecException;

    public abstract User login(User user) throws RecException;

    @Deprecated
    public abstract boolean changePassword(String password, String old_p, String new_p) throws RecException;

    public abstract void release();

    public static Authorizer getInstance(Context context) {
        if (authorizer == null) {
            Class<?> claz;
            try {
                LogUtils.d("Authorizer getInstance");
                String className = new ConfigUtils(context).getValueWithKeyFromPlugin("recplay_authorizer");
                // When no class is configured, null is returned and nothing is cached, so every
                // later call reads the configuration again.
                if (TextUtils.isEmpty(className)) {
                    return null;
                }
                claz = Class.forName(className);
                // The subclass must declare a constructor taking a single Context; it may be
                // non-public because access is opened just for this call. Any reflection failure
                // is only printed, leaving the field null and the method returning null.
                Constructor<?> constructor = claz.getDeclaredConstructor(Context.class);
                constructor.setAccessible(true);
                authorizer = (Authorizer) constructor.newInstance(context);
                constructor.setAccessible(false);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        return authorizer;
    }

    public abstract boolean sync(Context context, User user);

    public void save(User user) {
        // A null user leaves the stored values untouched.
        if (user == null)
            return;
        // Each field goes under its own key, and these key names must match the ones getUser reads
        // back.
        PreferencesUtils.putString(mContext, "username", user.getUsername());
        PreferencesUtils.putString(mContext, "nick", user.getNick());
        // The password is kept encrypted, keyed by the Android id, never in plain text.
        PreferencesUtils.putString(mContext, "password", AES.encrypt(AndroidUtils.getAndroidId(mContext), user.getPassword()));
        PreferencesUtils.putInt(mContext, "uid", user.getUid());
        PreferencesUtils.putInt(mContext, "sex", user.getSex());
        PreferencesUtils.putString(mContext, "openId", user.getOpenId());
        PreferencesUtils.putString(mContext, "type", user.getType());
        PreferencesUtils.putString(mContext, "avatars", user.getAvatars());
        PreferencesUtils.putString(mContext, "desc", user.getDesc());
    }

    public User getUser() {
        // uid doubles as the signed-in marker: a value of zero or below means no user is stored,
        // and null is returned.
        int uid = PreferencesUtils.getInt(mContext, "uid");
        if (uid <= 0)
            return null;
        String nick = PreferencesUtils.getString(mContext, "nick");
        // Decrypts with the same Android id key that save used.
        String password = AES.decrypt(AndroidUtils.getAndroidId(mContext), PreferencesUtils.getString(mContext, "password"));
        String username = PreferencesUtils.getString(mContext, "username");
        int sex = PreferencesUtils.getInt(mContext, "sex");
        String type = PreferencesUtils.getString(mContext, "type");
        String openId = PreferencesUtils.getString(mContext, "openId");
        String avatars = PreferencesUtils.getString(mContext, "avatars");
        String desc = PreferencesUtils.getString(mContext, "desc");
        User user = new User();
        user.setNick(nick);
        user.setPassword(password);
        user.setUsername(username);
        user.setUid(uid);
        user.setSex(sex);
        user.setType(type);
        user.setOpenId(openId);
        user.setAvatars(avatars);
        user.setDesc(desc);
        return user;
    }

	public abstract boolean updateUserInfo(User newUser, String userName) throws RecException;
}
