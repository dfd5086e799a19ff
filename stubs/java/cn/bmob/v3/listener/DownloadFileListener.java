/*
 * Stand-in for the Bmob cloud SDK's DownloadFileListener: the saved file's path, on the main thread.
 */
package cn.bmob.v3.listener;

public abstract class DownloadFileListener {

    public abstract void onSuccess(String savePath);

    public abstract void onFailure(int code, String msg);
}
