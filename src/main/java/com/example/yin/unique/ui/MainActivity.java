/*
 * The home screen: it picks which fragment fills R.id.frame from the launching intent and the
 * current user's partner data, fills the navigation drawer header with the user's name and avatar,
 * and handles the drawer menu, including logout. onCreate stores the activity in the static
 * mainActivity so other screens can reach it. It also sets the static fragmentManager before
 * fragment selection, because isAskForShow builds its own transaction from that field. The avatar
 * is decoded from a path saved in SharedPreferences or, when no path is saved, downloaded to
 * external storage; after the path is recorded, setImageAvatar runs again to show it. Static flags
 * set in the lifecycle callbacks record whether the screen is in front and whether it has been
 * destroyed, and replaceFragment checks the latter.
 */
package com.example.yin.unique.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.newim.notification.BmobNotificationManager;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.listener.DownloadFileListener;

import com.example.yin.unique.R;
import com.example.yin.unique.bean.User;
import com.example.yin.unique.db.NewFriend;
import com.example.yin.unique.model.UserModel;
import com.example.yin.unique.util.CircleImageView;
import com.example.yin.unique.util.MyUpDateListener;

import java.io.File;

/**
 * 首页的定义页面
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawerLayout;
    private ImageView imageMore;
    private User currentUser;
    private TextView drawerUsername;
    private CircleImageView userImage;
    /**
     * Static and set in onCreate; replaceFragment and isAskForShow need onCreate to have run
     * first.
     */
    private static FragmentManager fragmentManager;
    /**
     * One shared MainFragment, added both in the normal case and after a successful partner
     * refresh.
     */
    private MainFragment mainFragment = MainFragment.getInstance() ;
    public static boolean isMainActivityInTop = false;//判断MainActivity是否位于栈顶
    public static boolean isDestroyed = false;//表示是否被销毁
    public static MainActivity mainActivity;

    /**
     * Returns the activity stored by onCreate; DevRightActivity calls finish on it when unbinding.
     * If none is stored, a new instance is constructed here.
     */
    public static MainActivity getInstance() {
        if (mainActivity==null){
            mainActivity = new MainActivity();
        }
        return mainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Stored before anything else so that getInstance returns this running screen.
        mainActivity = this;
        currentUser = UserModel.getInstance(this).getCurrentUser();

        logE("currentUser = " + currentUser + "\n" + "id = " + currentUser.getObjectId() + "\n"
                + "name = " + currentUser.getUsername() + "\n"
                + "uniquer = " + currentUser.getMyUniquer() + "\n" +
                "current getUniquerId = " + currentUser.getUniquerId());

        final String uniquerId = currentUser.getUniquerId();//获取当前用户的专属的uniquerId
        final User myUniquer = currentUser.getMyUniquer();

        // Must be assigned before chooseFragmentToShow, since isAskForShow uses this field rather
        // than the transaction passed in.
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // This transaction is committed only on the branches that add a fragment; when the request
        // fragment is shown, it is left uncommitted.
        chooseFragmentToShow(uniquerId, myUniquer,transaction);
        initView();
        BmobNotificationManager.getInstance(this).cancelNotification();//取消所有通知
    }

    /**
     * 选择显示哪个fragment
     */
    private void chooseFragmentToShow(String uniquerId, User myUniquer,final FragmentTransaction transaction) {
        // Example: uniquerId null gives AddUniquerFragment; uniquerId set and myUniquer with a
        // username gives mainFragment; uniquerId set but myUniquer null or without a username
        // triggers a refresh, then mainFragment.
        if (!isAskForShow()) {//当发来添加专属uniquer申请的时候，就显示询问是否同意的AskForUniquerFragment

            if (uniquerId==null){//如果当前用户的数据库里没有专属uniquerId，添加词条
                transaction.add(R.id.frame,new AddUniquerFragment());
                transaction.commit();
            }else{//存在uniquerId时
                if (myUniquer!=null && myUniquer.getUsername()!=null){//正常状态
                    transaction.add(R.id.frame, mainFragment);
                    transaction.commit();
                }else{
                    //当myUniquer外键是null或未包含数据时，需要手动刷新，将新词条对应的uniquer放入User中的myUniquer
                    logD("upDateUniquer");
                    // The captured transaction is committed from the callback; on failure nothing
                    // is added to the frame and only a toast is shown.
                    UserModel.getInstance().upDateUniquer(this, new MyUpDateListener() {

                        @Override
                        public void onSuccess(String s) {

                            Log.d("UniqueLog", "Main onCreate: mainFragment = " + mainFragment);
                            transaction.add(R.id.frame,mainFragment);
                            transaction.commit();

                        }

                        @Override
                        public void onFail(String s) {

                            Toast.makeText(MainActivity.this, "啊哦，出错了: " + s, Toast.LENGTH_SHORT).show();
                            logE("upDateUniquer "+s);

                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * 点击好友添加请求通知后指定显示AskForUniquerFragment
     * @return 是否显示了AskForUniquerFragment,这决定了chooseFragmentToShow()是否继续选择fragment
     */
    private boolean isAskForShow() {
        // Expects a Bundle extra named "bundle" holding a serialized NewFriend under "add", as put
        // there by the request notification.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        if (bundle != null) {
            NewFriend friend = (NewFriend) bundle.getSerializable("add");
            Log.d("UniqueLog", "friend =  " +friend);
            if (friend != null) {
                AskForUniquerFragment fragment = AskForUniquerFragment.newInstant(friend);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.frame,fragment);
                // commitAllowingStateLoss lets the commit go through even if the activity's state
                // has already been saved.
                transaction.commitAllowingStateLoss();
                return true;

            }

        }
        return false;
    }

    /**
     * 更换fragment
     * @param ViewId 要替换的容器布局id
     * @param fragment 要替换的Fragment
     */
    public void  replaceFragment(int ViewId,Fragment fragment){
        // Calls made after onDestroy set the flag are skipped until onResume clears it.
        if (!isDestroyed){
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(ViewId,fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    private void initView(){
        imageMore = findViewById(R.id.id_navigation_more);
        NavigationView navigationView = findViewById(R.id.id_navigation);
        drawerLayout = findViewById(R.id.id_drawer_layout);
        // The drawer's username and avatar views live in the first header view.
        View navigationHeader = navigationView.getHeaderView(0);
        drawerUsername = navigationHeader.findViewById(R.id.tv_navigation_username);

        imageMore.setOnClickListener(this);
        navigationView.setNavigationItemSelectedListener(this);

        userImage = navigationHeader.findViewById(R.id.image_navigation_user_avatar);

        userImage.setOnClickListener(this);

        setImageAvatar();//先判断本地是否有该头像，没有就从网上下载下来
        drawerUsername.setText(currentUser.getUsername());
    }

    /**
     * 设置头像
     */
    public void setImageAvatar(){
        // A user without an image gets no avatar, and no download is attempted.
        if (currentUser.getImage() != null){
            SharedPreferences preferences = getSharedPreferences("data", Context.MODE_PRIVATE);
            String avatarPath = preferences.getString("avatarPath", null);
            Log.d("UniqueLog", "setImageAvatar: preferences = " + preferences + " ,avatarPath = " + avatarPath);
            // decodeFile returns null for a missing or unreadable file; the model then stores null
            // and the view keeps its current image.
            if (avatarPath!=null){//当不需要下载时，直接把本地获取的图片显示
                Bitmap imageAvatar = BitmapFactory.decodeFile(avatarPath);
                UserModel.getInstance().setImageAvatar(imageAvatar);
                if (imageAvatar != null){
                    userImage.setImageBitmap(imageAvatar);
                }
            }else{
                //下载头像
                downloadAvatar();
            }

        }
    }

    private void downloadAvatar() {

        BmobFile bmobFile = currentUser.getImage();
        Log.d("UniqueLog", " getImage :" + bmobFile);
        if (bmobFile != null) {
            // Fixed location under external storage; saveImage records this same path.
            final String filePath = Environment.getExternalStorageDirectory().getPath() + "/avatar/avatar.png";
            File saveFile = new File(filePath);

            bmobFile.download(this, saveFile, new DownloadFileListener() {
                @Override
                public void onSuccess(String s) {

                    Bitmap imageAvatar = BitmapFactory.decodeFile(filePath);
                    Log.d("UniqueLog", "download onSuccess imageAvatar = " + imageAvatar + "\n" + " filePath = " + filePath);
                    if (imageAvatar != null) {
                        UserModel.getInstance().setImageAvatar(imageAvatar);
                        saveImage(imageAvatar);
                        // Calling it again now finds the saved path and shows the bitmap from the
                        // file just downloaded.
                        setImageAvatar();
                    }
                }

                @Override
                public void onFailure(int i, String s) {
                    Log.d("UniqueLog", "download onFailure " + s);
                }
            });
        }

    }

    /**
     * 保存头像路径
     */
    private void saveImage(Bitmap bitmap){
        if (bitmap!=null){
            // The bitmap is only checked for null; what gets stored is the path of the file the
            // download already wrote.
            File avatarDir = new File(Environment.getExternalStorageDirectory().getPath()+"/avatar");
            // The static UserModel.avatarPath is updated along with the preference, for readers
            // that use the model.
            UserModel.avatarPath = avatarDir + "/avatar.png";
            SharedPreferences preferences = getSharedPreferences("data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("avatarPath",avatarDir + "/avatar.png");
            editor.apply();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("UniqueLog", "MainActivity onRestart: ");
        // Notifications are cleared again each time the screen returns from the stopped state.
        BmobNotificationManager.getInstance(this).cancelNotification();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both flags are reset here, so a resumed screen counts as in front and not destroyed.
        isMainActivityInTop = true;
        isDestroyed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared when the screen is no longer visible, not only when it is destroyed.
        isMainActivityInTop = false;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.id_navigation_more:
                drawerLayout.openDrawer(Gravity.START);//打开
                break;
            case R.id.image_navigation_user_avatar:
                 startActivity(AboutMeActivity.class,null,false);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // Logout goes through a confirmation dialog; for any menu item the drawer closes
            // afterwards.
            case R.id.id_menu_exit:
                createLogoutAlert();
                break;
            case R.id.id_menu_about_me:
                startActivity(AboutMeActivity.class,null,false);
                break;
            case R.id.id_menu_contact_developer:
                startActivity(ContactDeveloperActivity.class,null,false);
                break;

        }
        drawerLayout.closeDrawers();//关闭
        return true;
    }

    private void createLogoutAlert(){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage("确定要退出登录吗?");
        alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The model's logout runs before the login screen starts, so the new screen starts
                // without the previous session.
                UserModel.getInstance().logout();

                startActivity(LoginActivity.class, null, true);

            }
        });
        alertDialog.setNegativeButton("取消",null);
        alertDialog.show();

    }
}
