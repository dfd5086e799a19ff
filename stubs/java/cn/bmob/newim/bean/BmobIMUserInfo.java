/*
 * Stand-in for the IM SDK's user info: a user's id, name and avatar.
 */
package cn.bmob.newim.bean;

public class BmobIMUserInfo {

    private String userId, name, avatar;

    public BmobIMUserInfo(String userId, String name, String avatar) {
        this.userId = userId;
        this.name = name;
        this.avatar = avatar;
    }

    public String getUserId() { return userId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAvatar() { return avatar; }
    public void setAvatar(String avatar) { this.avatar = avatar; }
}
