/*
 * Stand-in for the Bmob cloud SDK's BmobFile: a file uploaded to / downloaded from the stand-in server.
 * Only filename and url are serialized.
 */
package cn.bmob.v3.datatype;

import android.content.Context;

import cn.bmob.v3.StandInHttp;
import cn.bmob.v3.listener.DownloadFileListener;
import cn.bmob.v3.listener.UploadFileListener;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Uploads the file's bytes by POST to /files/ plus its URL-encoded name and takes filename and url
 * from the JSON reply; download fetches that url into a file. Server outcomes reach listeners on
 * the main thread, but a failed local read fails at once on the caller's thread.
 */
public class BmobFile {

    private String filename;
    private String url;
    private transient File file;

    private BmobFile() {
    }

    public BmobFile(File file) {
        this.file = file;
    }

    /** Uploads the file's bytes, then fills filename and url. */
    public void uploadblock(Context context, UploadFileListener listener) {
        byte[] data;
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            listener.onFailure(-1, "cannot read " + file + ": " + e);
            return;
        }
        String path = "/files/" + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8);
        StandInHttp.bytes("POST", StandInHttp.base() + path, data, (r, e) -> {
            if (e != null) {
                listener.onFailure(e.getErrorCode(), e.getMessage());
                return;
            }
            JsonObject o = JsonParser.parseString(new String(r, StandardCharsets.UTF_8)).getAsJsonObject();
            filename = o.get("filename").getAsString();
            url = o.get("url").getAsString();
            listener.onProgress(100);
            listener.onSuccess();
        });
    }

    /** Fetches url into saveFile (creating its folder). */
    public void download(Context context, File saveFile, DownloadFileListener listener) {
        if (url == null) {
            listener.onFailure(-1, "file has no url");
            return;
        }
        StandInHttp.bytes("GET", url, null, (data, e) -> {
            if (e != null) {
                listener.onFailure(e.getErrorCode(), e.getMessage());
                return;
            }
            saveFile.getAbsoluteFile().getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(saveFile)) {
                out.write(data);
            } catch (IOException ex) {
                listener.onFailure(-1, "cannot write " + saveFile + ": " + ex);
                return;
            }
            listener.onSuccess(saveFile.getAbsolutePath());
        });
    }
}
