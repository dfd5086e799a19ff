/*
 * Shows the signed-in user's avatar and name, and lets them rename themselves, pick a new avatar
 * from the album, or enter a pass string to open DevRightActivity. The user object is read from
 * UserModel once in onCreate and kept in currentUser, whose object id every later server update
 * uses. An avatar change runs in order: SelectPicUtil.getByAlbum starts the pick, onActivityResult
 * receives the cropped bitmap, saveImage writes it to external storage and records its path, and
 * upDateImage uploads that file and then points the user record at it. Only after the record
 * update succeeds is MainActivity asked to refresh its own avatar.
 */
package com.example.yin.unique.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.UploadFileListener;

import com.example.yin.unique.R;
import com.example.yin.unique.bean.User;
import com.example.yin.unique.model.UserModel;
import com.example.yin.unique.util.CircleImageView;
import com.example.yin.unique.util.SelectPicUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AboutMeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the plain content picker in changeAvatar; onActivityResult only acts on
     * SelectPicUtil.CROP.
     */
    public static final int GET_IMAGE_FROM_ALBUM = 0x110;

    /**
     * Directory under the external storage root that saveImage creates and writes avatar.png into.
     */
    public static final String CACHE_PATH = "/avatar";

    private CircleImageView imageUserAvatar;
    private TextView tvUserName;

    /**
     * Snapshot of the signed-in user; it supplies the object id for both the name and the avatar
     * updates.
     */
    private User currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_me);

        // Must run before initView, which reads the username from currentUser.
        currentUser = UserModel.getInstance().getCurrentUser();

        initView();
    }

    private void initView() {
        imageUserAvatar = findViewById(R.id.image_about_avatar);

        // The cached avatar may be null, in which case the layout's default image is left in
        // place.
        Bitmap bitmap = UserModel.getInstance().getImageAvatar();

        if (bitmap != null) {
            imageUserAvatar.setImageBitmap(bitmap);
        }

        tvUserName = findViewById(R.id.tv_about_username);
        tvUserName.setText(currentUser.getUsername());

        LinearLayout linearChangeAvatar = findViewById(R.id.linear_change_avatar);
        Log.d("yzh", "linearChangeAvatar =  " + linearChangeAvatar);
        linearChangeAvatar.setOnClickListener(this);

        LinearLayout linearChangeUserName = findViewById(R.id.linear_change_user_name);
        linearChangeUserName.setOnClickListener(this);

        LinearLayout linearDeleteUniquer = findViewById(R.id.linear_developer_rights);
        linearDeleteUniquer.setOnClickListener(this);

    }

    /**
     * Dispatches on the id of the three rows registered in initView; any other id is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_change_user_name:
                changeUserName();
                break;
            case R.id.linear_change_avatar:
                // Picking runs in another activity, and the result comes back through
                // onActivityResult.
                SelectPicUtil.getByAlbum(this);
                break;
            case R.id.linear_developer_rights:
                DevRightDialog();
                break;
            default:
                break;
        }

    }

    /**
     * Builds a dialog holding a password field whose text is compared with the dev_right_password
     * string resource by exact, case-sensitive equals; a match opens DevRightActivity, and
     * anything else, including empty input, only shows a toast.
     */
    private void DevRightDialog() {



        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.dev_right_dialog, null, false);
        builder.setView(view);
        builder.setTitle("请输入权限通行证");

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The field is looked up and read when the button is pressed, so it holds whatever
                // the user typed. The enclosing view is final so that this listener can reach it.
                EditText editText = view.findViewById(R.id.et_dev_password);

                String s = editText.getText().toString();

                if (s.equals(getString(R.string.dev_right_password))) {
                    startActivity(DevRightActivity.class, null, true);
                } else {
                    Toast.makeText(AboutMeActivity.this, "通行证无效", Toast.LENGTH_SHORT).show();
                }
            }
        });

        builder.setNegativeButton("取消", null);
        builder.show();

    }

    private void changeUserName() {
        View view = getLayoutInflater().inflate(R.layout.change_username_dialog, null, false);

        final EditText etChangeUserName = view.findViewById(R.id.et_change_username);

        // The field starts filled with the current name, so confirming without edits resends the
        // same name.
        etChangeUserName.setText(currentUser.getUsername());

        AlertDialog.Builder builder = new AlertDialog.Builder(AboutMeActivity.this);
        builder.setView(view);

        builder.setTitle("更改用户名");
        builder.setPositiveButton("确认更改", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is sent exactly as typed, with no trimming and no check for an empty
                // string.
                final String newUserName = etChangeUserName.getText().toString();
                // A fresh User carrying just the new name is used for the update, keyed by the
                // current user's object id.
                User newUser = new User();
                newUser.setUsername(newUserName);

                newUser.update(AboutMeActivity.this, currentUser.getObjectId(), new UpdateListener() {
                    @Override
                    public void onSuccess() {
                        Toast.makeText(AboutMeActivity.this, "更新成功", Toast.LENGTH_SHORT).show();
                        // The label is set from the locally held newUserName, not from the
                        // reloaded user object.
                        currentUser = UserModel.getInstance().getCurrentUser();
                        tvUserName.setText(newUserName);
                    }

                    @Override
                    public void onFailure(int i, String s) {
                        Toast.makeText(AboutMeActivity.this, "更新失败" + s, Toast.LENGTH_SHORT).show();
                    }
                });


            }
        });

        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Opens any app that can supply image content, using GET_IMAGE_FROM_ALBUM as the request code.
     */
    private void changeAvatar() {
        Intent albumIntent = new Intent(Intent.ACTION_GET_CONTENT);
        albumIntent.setType("image/*");
        startActivityForResult(albumIntent, GET_IMAGE_FROM_ALBUM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed results are ignored completely.
        if (resultCode == RESULT_OK) {
            // The bitmap is only used for the CROP request; for other request codes it is decoded
            // here and then dropped.
            Bitmap bitmap = SelectPicUtil.onActivityResult(this, requestCode, resultCode, data, 150, 150, 1, 1);
            switch (requestCode) {
                // 裁剪完成后的头像图片
                case SelectPicUtil.CROP:
                    imageUserAvatar.setImageBitmap(bitmap);
                    // The upload runs only after a successful save, because upDateImage reads the
                    // file at UserModel.avatarPath, which saveImage sets.
                    if (saveImage(bitmap)) {
                        upDateImage(UserModel.avatarPath);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Works in two steps. First it uploads the file as a BmobFile, and on success it updates the
     * user record to reference it. A failure in either step shows a toast carrying the server
     * message.
     */
    private void upDateImage(String path) {
        final BmobFile bmobFile = new BmobFile(new File(path));

        bmobFile.uploadblock(this, new UploadFileListener() {
            @Override
            public void onSuccess() {
                Log.d("yzh", "onSuccess: 上传文件成功");

                // The local user object takes the new image as soon as the upload succeeds, before
                // the record update is confirmed.
                currentUser.setImage(bmobFile);

                User newUser = new User();
                newUser.setImage(bmobFile);

                newUser.update(AboutMeActivity.this, currentUser.getObjectId(), new UpdateListener() {
                    @Override
                    public void onSuccess() {
                        Log.d("yzh", "onSuccess: 更新头像成功");
                        Toast.makeText(AboutMeActivity.this, "更新头像成功", Toast.LENGTH_SHORT).show();
                        MainActivity.getInstance().setImageAvatar();
                    }

                    @Override
                    public void onFailure(int i, String s) {
                        Log.d("yzh", "onFailure: 更新头像失败" + s);
                        Toast.makeText(AboutMeActivity.this, "更新头像失败" + s, Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onFailure(int i, String s) {
                Toast.makeText(AboutMeActivity.this, "上传文件失败: " + s, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(Integer integer) {

            }
        });

    }


    /**
     * @return whether the picture was written to avatar/avatar.png
     */
    private boolean saveImage(Bitmap bitmap) {
        // A null bitmap returns false without touching the disk.
        if (bitmap != null) {
            File dirFile = new File(Environment.getExternalStorageDirectory().getPath() + CACHE_PATH);

            // The result of mkdirs is not checked; if the directory is missing, the
            // FileOutputStream constructor throws an IOException, which the catch below handles.
            dirFile.mkdirs();

            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(dirFile + "/avatar.png");
                // The path is stored in UserModel and in the "data" preferences before the bitmap
                // is written, so both hold it even if a later write step throws.
                UserModel.avatarPath = dirFile + "/avatar.png";

                SharedPreferences sharedPreferences = getSharedPreferences("data", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putString("avatarPath", dirFile + "/avatar.png");

                editor.apply();

                // PNG is lossless, so Bitmap.compress ignores the quality value of 80.
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
                fos.flush();
                fos.close();

                Log.d("yzh", "saveImage: success");
                return true;
            } catch (IOException e) {
                // On failure the method shows a toast and falls through to return false.
                e.printStackTrace();
                Toast.makeText(this, "保存头像失败", Toast.LENGTH_SHORT).show();
            }


        }
        return false;
    }
}
