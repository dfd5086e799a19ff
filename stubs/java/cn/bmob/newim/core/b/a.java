/*
 * Stand-in for the IM SDK's dispatcher holder: gives the one command dispatcher.
 */
package cn.bmob.newim.core.b;

public final class a {

    private static final d DISPATCHER = new d();

    public static d a() {
        return DISPATCHER;
    }
}
