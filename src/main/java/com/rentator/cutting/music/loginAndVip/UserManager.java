/*
 * Keeps the signed-in user as Gson JSON under one SharedPreferences key and works out login and
 * VIP state by reading it back on every call, so there is no in-memory copy to go stale.
 */
package com.rentator.cutting.music.loginAndVip;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.rentator.cutting.music.App;
import com.rentator.cutting.music.loginAndVip.model.User;

/**
 * 当前登录用户，以JSON保存在SharedPreferences中，重启后仍在。
 */
public class UserManager {
    private static final String KEY_USER = "curUser";
    private static final UserManager instance = new UserManager();
    private final Gson gson = new Gson();

    public static UserManager getInstance() {
        return instance;
    }

    private SharedPreferences sp() {
        return App.getContext().getSharedPreferences("LoginUser", Context.MODE_PRIVATE);
    }

    public void saveUser(User user) {
        // commit() writes synchronously, so a read straight afterwards sees the new user.
        sp().edit().putString(KEY_USER, gson.toJson(user)).commit();
    }

    /**
     * 未登录时为null
     */
    public User getCurUser() {
        // A missing key gives null JSON, which Gson turns into a null user.
        return gson.fromJson(sp().getString(KEY_USER, null), User.class);
    }

    public boolean isLogin() {
        return getCurUser() != null;
    }

    public boolean isVip() {
        User user = getCurUser();
        return user != null && user.getIsVip() == 1;
    }

    public void logOut() {
        sp().edit().remove(KEY_USER).commit();
    }
}
