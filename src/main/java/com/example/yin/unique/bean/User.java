/*
 * Extends the Bmob user record with this app's own fields: a uniquer id string, an avatar string,
 * an image file and a nested User held as the user's own uniquer, each with a plain getter and
 * setter.
 */
package com.example.yin.unique.bean;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobFile;

/**
 * 自定义User实体类用来维护唯一人信息
 */

public class User extends BmobUser{

    /**
     * 唯一人的id
     */
    private String uniquerId;

    private String avatar;

    private BmobFile image;

    public User getMyUniquer() {
        return myUniquer;
    }

    public void setMyUniquer(User myUniquer) {
        this.myUniquer = myUniquer;
    }

    /**
     * Holds a whole User object; UserModel.upDateUniquer fills it with the record named by
     * uniquerId and saves it back to the server.
     */
    private User myUniquer;

    public BmobFile getImage() {
        return image;
    }

    public void setImage(BmobFile image) {
        this.image = image;
    }

    public String getUniquerId() {
        return uniquerId;
    }

    public void setUniquerId(String uniquerId) {
        this.uniquerId = uniquerId;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
