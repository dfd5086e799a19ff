/*
 * Stand-in for the IM SDK's message kinds: its own kinds have a non-zero value, custom ones 0.
 */
package cn.bmob.newim.bean;

import java.util.Arrays;
import java.util.List;

public final class BmobIMMessageType {

    private static final List<String> OWN = Arrays.asList("txt", "image", "voice", "video", "location", "file");

    public static int getMessageTypeValue(String type) {
        return OWN.indexOf(type) + 1;
    }
}
