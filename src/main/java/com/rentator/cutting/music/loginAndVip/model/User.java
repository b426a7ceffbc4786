/*
 * Plain data holder that server replies fill and UserManager stores as JSON; the login screens
 * overwrite password with the MD5 hash before saving.
 */
package com.rentator.cutting.music.loginAndVip.model;

/**
 * 用户；字段名即服务端JSON的键
 */
public class User {
    /**
     * The server JSON and the saved JSON both use these field names, so renaming a field loses its
     * value the next time a saved user is read.
     */
    private String username;
    private String nickName;
    // 保存的是MD5后的密码
    private String password;
    // "1"为账号密码登录
    private String loginType;
    // 1为会员，0为普通用户
    private int isVip;
    // 会员种类，见VipConfig
    private String vipType;
    // 会员剩余天数
    private String vipDay;

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getNickName() { return nickName; }
    public void setNickName(String nickName) { this.nickName = nickName; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getLoginType() { return loginType; }
    public void setLoginType(String loginType) { this.loginType = loginType; }
    /**
     * This is the value UserManager.isVip compares with 1.
     */
    public int getIsVip() { return isVip; }
    public void setIsVip(int isVip) { this.isVip = isVip; }
    public String getVipType() { return vipType; }
    public void setVipType(String vipType) { this.vipType = vipType; }
    public String getVipDay() { return vipDay; }
    public void setVipDay(String vipDay) { this.vipDay = vipDay; }
}
