/*
 * Stand-in for the Bmob cloud SDK's UploadFileListener: the upload's progress and outcome, on the main thread.
 */
package cn.bmob.v3.listener;

public abstract class UploadFileListener {

    public abstract void onSuccess();

    public abstract void onFailure(int code, String msg);

    public void onProgress(Integer percent) {
    }
}
