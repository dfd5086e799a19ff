package com.example.yin.unique.bean;

import cn.bmob.newim.bean.BmobIMTextMessage;

/**
 * 分享的信的实体类
 */

public class Letter extends BmobIMTextMessage {
}
