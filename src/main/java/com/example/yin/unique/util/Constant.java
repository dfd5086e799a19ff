/*
 * Holds shared constants: a log tag, an application id, time spans in milliseconds and
 * friend-verification status codes.
 */
package com.example.yin.unique.util;

public class Constant {
    public static final boolean DEBUG = true;
    public static final String TAG = "yzh";
    public static final String APPLICATION_ID = "YOUR_BMOB_APPLICATION_ID";
    /**
     * 24 hours is 86,400,000 ms, which fits in an int; CountdownService subtracts the elapsed time
     * from it to get the remaining delay.
     */
    public static final int WHOLE_DAY = 24 * 60 * 60 * 1000;
    public static final int HALF_DAY = 12 * 60 * 60 * 1000;
    /**
     * 30,000 ms is 30 seconds.
     */
    public static final int TEST_TIME = 30000;

    public static final int STATUS_VERIFY_NONE = 0;//初始状态,未经验证
    public static final int STATUS_VERIFIED = 1;//对方已同意
    public static final int STATUS_VERIFY_READED = 2;//被查看状态
    public static final int STATUS_VERIFY_REFUSE = 3;//拒绝
}
