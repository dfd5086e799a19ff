/*
 * Shows the letters of one private Bmob IM conversation between the current user and their
 * uniquer, and takes in letters reported by other screens. The view is built in onCreateView, and
 * then a conversation is either reused from local storage or started through initConversation.
 * queryOldMessage fills the shared letters list five at a time, newest page first and older pages
 * on pull-down, and the adapter shows that list. Letters from the other side stay hidden until
 * they are TIMING old. upDate receives a letter through NewMessageListener and either shows it,
 * reloads the page, or hands it to CountdownService. The new-letter button is gated by a
 * "last_time" value that NewLetterActivity writes after a send.
 */
package com.example.yin.unique.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMUserInfo;
import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.listener.ConversationListener;
import cn.bmob.newim.listener.MessagesQueryListener;
import cn.bmob.newim.notification.BmobNotificationManager;
import cn.bmob.v3.exception.BmobException;

import com.example.yin.unique.R;
import com.example.yin.unique.bean.User;
import com.example.yin.unique.model.NewMessageListener;
import com.example.yin.unique.model.UserModel;
import com.example.yin.unique.util.ChatAdapter;
import com.example.yin.unique.util.CountdownService;
import com.example.yin.unique.util.MyApplication;
import com.example.yin.unique.util.MyUpDateListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainFragment extends BaseFragment implements View.OnClickListener,NewMessageListener{

    /**
     * Holds the one instance that getInstance creates. NewLetterActivity registers the instance
     * returned by getInstance as its listener, so its letters go to this object.
     */
    private static MainFragment mainFragment;
    /**
     * Tracks whether the letter detail panel is shown. A row tap and the close button both set the
     * panel from the old value and then flip this flag.
     */
    private boolean isVisible = false;
    private Button btnNewLetter;
    private Button btnCloseLetter;
    private RelativeLayout relativeLetter;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private Context context;
    private TextView tvHint;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day. It is used both to hide young
     * incoming letters and to allow one new letter per day.
     */
    public static final int TIMING = 24 * 60 * 60 * 1000;

    private ChatAdapter adapter;
    /**
     * This is the same list the adapter displays, kept oldest first. Older pages are inserted at
     * index 0 and the user's own new letters are appended at the end.
     */
    private List<BmobIMMessage> letters = new ArrayList<>();
    private BmobIMConversation conversation;
    private BmobIMConversation rawConversation;

    /**
     * Creates the instance with an empty argument bundle on the first call only. Later calls
     * return the same object.
     */
    public static MainFragment getInstance(){
        Log.d("yzh", "MainFragment getInstance : mainFragment = " + mainFragment);
        Bundle bundle = new Bundle();
        if(mainFragment == null){
            mainFragment = new MainFragment();
            mainFragment.setArguments(bundle);
        }
        return mainFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The hosting activity is kept for the adapter, toasts and service intents. upDate and
        // showNotification fall back to the application context when this is null.
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    private void initView(View view){
        listView = view.findViewById(R.id.list_view);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        tvHint = view.findViewById(R.id.tv_hint);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {//下拉加载
            @Override
            public void onRefresh() {
                // The anchor is the oldest letter shown, at index 0, so the page before it is
                // loaded. An empty list passes null, which loads the newest page instead.
                queryOldMessage(letters.size() == 0 ? null : letters.get(0));
                // Scrolls to the top, where the older letters get inserted.
                listView.smoothScrollToPosition(0);
            }
        });

        btnNewLetter = view.findViewById(R.id.btn_new_letter);
        btnNewLetter.setOnClickListener(this);

        btnCloseLetter = view.findViewById(R.id.btn_close_letter);
        btnCloseLetter.setOnClickListener(this);

        relativeLetter = view.findViewById(R.id.relative_letter);
        TextView tvLetter = view.findViewById(R.id.tv_letter);
        TextView tvDate = view.findViewById(R.id.tv_date);

        // The adapter wraps the letters field itself, so any change to that list appears after
        // notifyDataSetChanged.
        adapter = new ChatAdapter(context,R.layout.letter_item, letters);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Fills the panel with the tapped letter's content and its creation date in the
                // default date style, then toggles the panel. Example: closed (isVisible false) →
                // VISIBLE and true. A second tap updates the text but hides the panel.
                DateFormat dateFormat = DateFormat.getDateInstance();
                String date = dateFormat.format(new Date(letters.get(position).getCreateTime()));
                tvLetter.setText(letters.get(position).getContent());
                tvDate.setText(date);
                // Lets long letter content scroll inside its TextView.
                tvLetter.setMovementMethod(new ScrollingMovementMethod());
                relativeLetter.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                isVisible=!isVisible;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        initView(view);

        // Reuses the first stored conversation and loads its letters. If there is none,
        // initConversation starts one, and loads the letters once it is set up.
        List<BmobIMConversation> conversations = BmobIM.getInstance().loadAllConversation();
        if(conversations.size()>0){
            // Only the first stored conversation is used.
            rawConversation = conversations.get(0);
        }
        if(rawConversation != null){
            // Binds the stored conversation to the IM client so it can query and send messages.
            conversation = BmobIMConversation.obtain(BmobIMClient.getInstance(),rawConversation);
            queryOldMessage(null);
        }else {
            initConversation();
        }

        Log.e("yzh", "MainFragment :load conversation = " + conversation + "\nsize = " + conversations.size() +"\nrawConversation: " + rawConversation);
        return view;
    }

    private void initConversation() {
        User uniquer = UserModel.getInstance().getCurrentUser().getMyUniquer();
        logD("uniquer = " + uniquer);

        // A uniquer not loaded yet, or without an id, is refreshed first. Every successful refresh
        // re-enters this method, so it keeps retrying until the id is present.
        if(uniquer == null || uniquer.getUniquerId() == null){
            UserModel.getInstance().upDateUniquer(context, new MyUpDateListener() {
                @Override
                public void onSuccess(String s) {
                    initConversation();
                }

                @Override
                public void onFail(String s) {
                    Toast.makeText(context, "啊哦，出错了: " + s, Toast.LENGTH_SHORT).show();
                    logE("upDateUniquer " +s);
                }
            });
        }else {
            // The IM peer is described by the uniquer's object id, username and avatar.
            BmobIMUserInfo info = new BmobIMUserInfo(uniquer.getObjectId(),uniquer.getUsername(),uniquer.getAvatar());
            BmobIM.getInstance().startPrivateConversation(info, new ConversationListener() {
                @Override
                public void done(BmobIMConversation bmobIMConversation, BmobException e) {
                    if(e == null){
                        rawConversation = bmobIMConversation;
                        Log.d("yzh", "initConversation : rawConversation = " + rawConversation);
                        conversation = BmobIMConversation.obtain(BmobIMClient.getInstance(),rawConversation);
                        logE("initConversation conversation = " + conversation);
                        // Also shares the conversation through UserModel.
                        UserModel.getInstance().setConversation(conversation);
                        // Loads the letters now, unless the views are not made yet: onCreateView
                        // then loads them from the stored conversation.
                        if(listView != null){
                            queryOldMessage(null);
                        }
                    }else {
                        Log.e("yzh", "done: e = " + e);
                    }
                }
            });
        }

    }

    @Override
    public void onDestroy() {
        if(conversation != null){
            // Saves the conversation's local cache before the fragment goes away.
            conversation.updateLocalCache();
        }

        super.onDestroy();
    }

    /**
     * When msg is null, this loads the newest page of 5 and replaces the list. Otherwise it loads
     * the 5 before msg and prepends them. With no conversation it only stops the spinner and
     * starts one, which loads the newest page once it is set up.
     */
    public void queryOldMessage(final BmobIMMessage msg){
        if(conversation == null){
            if(refreshLayout != null){
                refreshLayout.setRefreshing(false);
            }
            initConversation();
        }else {
            // msg is the anchor (null means the newest), and 5 is the page size.
            conversation.queryMessages(msg, 5, new MessagesQueryListener() {
                @Override
                public void done(List<BmobIMMessage> list, BmobException e) {
                    if(e==null){
                        Log.d("yzh", "list = " + list);
                        if(list != null && list.size() > 0){
                            //对方来信未满24小时时暂不显示
                            // Every letter of the page is checked, from the last one back. One
                            // that came from the other side and is younger than TIMING is dropped.
                            // Example: a letter created at T first shows once the time reaches T +
                            // 86,400,000.
                            for (int lastPoint = list.size()-1; lastPoint >= 0; lastPoint--) {
                                BmobIMMessage lastMessage = list.get(lastPoint);
                                Log.d("yzh","lastMessage.getCreateTime() = " + lastMessage.getCreateTime() +
                                        "\nSystem.currentTimeMillis() =  " + System.currentTimeMillis());
                                // A sender is "the other side" when its from-id differs from the
                                // current user's object id.
                                if(!lastMessage.getFromId().equals(UserModel.getInstance().getCurrentUser().getObjectId())){
                                    if(lastMessage.getCreateTime() + TIMING > System.currentTimeMillis()){
                                        // Iterating from the end keeps earlier indexes valid after
                                        // a removal.
                                        list.remove(lastPoint);
                                    }
                                }
                            }
                            // If every letter of the page was filtered out, the list is empty
                            // here. A newest-page load (msg null) then clears the letters and the
                            // hint shows.
                            if(msg==null){
                                letters.clear();
                            }
                            // Example: letters [c, d, e] plus an older page [a, b] gives [a, b, c,
                            // d, e].
                            letters.addAll(0,list);
                            tvHint.setVisibility(letters.size() == 0 ? View.VISIBLE : View.GONE);
                            adapter.notifyDataSetChanged();
                            // Scrolls to the last row, which is the newest letter.
                            listView.smoothScrollToPosition(listView.getCount()-1);
                            conversation.updateLocalCache();
                        }else {
                           // An empty page keeps the letters already shown. The hint appears only
                           // when nothing is listed.
                           if(letters.size() == 0){
                               tvHint.setVisibility(View.VISIBLE);
                           }
                        }
                    }else {
                        Log.d("yzh", e.getMessage());
                    }
                    // The spinner is stopped after a page, an empty result, or an error alike.
                    refreshLayout.setRefreshing(false);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_new_letter:
                // Reads the time of the last send from the "data" preferences, which
                // NewLetterActivity writes. The default of 0 makes the gap huge, so a user who has
                // never sent can open the screen.
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
                long currentTime = System.currentTimeMillis();
                long lastTime = sharedPreferences.getLong("last_time",0);
                Log.d("yzh", "onClick: currentTime = " + currentTime + " ,lastTime = " + lastTime);

                // Example: a last send at T and a click at T + 3,600,000 gives a gap under
                // 86,400,000, so only the toast shows.
                if(currentTime - lastTime < TIMING){
                    Toast.makeText(getActivity(), "距离上次发送还不到24小时", Toast.LENGTH_LONG).show();
                }else {
                    Intent intent = new Intent(getActivity(),NewLetterActivity.class);
                    startActivity(intent);
                }
                break;

            case R.id.btn_close_letter:
                // Toggles the detail panel the same way a row tap does.
                relativeLetter.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                isVisible = !isVisible;
                break;

                default:
                    break;
        }
    }

    @Override
    public void upDate(Object o) {
        // The object is cast to BmobIMMessage, which NewLetterActivity passes after a send.
        BmobIMMessage letter = (BmobIMMessage) o;
        logD("get letter: " + letter);

        // The user's own letter is appended at the end, the newest position, with no delay.
        if(letter.getFromId().equals(UserModel.getInstance().getCurrentUser().getObjectId())){
            letters.add(letter);
            if(adapter == null){
                adapter = new ChatAdapter(getActivity(), R.layout.letter_item, letters);
            }
            adapter.notifyDataSetChanged();
            listView.smoothScrollToPosition(listView.getCount()-1);
            tvHint.setVisibility(View.GONE);
        }else {
            // For a letter from the other side, timing is its age in ms.
            long letterCreateTime = letter.getCreateTime();
            long currentTime = System.currentTimeMillis();
            long timing = currentTime - letterCreateTime;

            Log.d("yzh", "upDate: letterCreateTime = " + letterCreateTime + "\n currentTime = " + currentTime + "\n timing = " + timing);

            // Example: an age of 90,000,000 exceeds 86,400,000, so the user is notified and the
            // newest page reloaded. An age of 3,600,000 goes to CountdownService instead.
            if(timing > TIMING){
                showNotification();
                queryOldMessage(null);
            }else {
                logD("context = " + context);
                Intent i;
                if(context == null){
                    context = MyApplication.getContext();
                    i = new Intent(context, CountdownService.class);
                }else {
                    i = new Intent(context, CountdownService.class);
                }
                // The service receives a Bundle under "bundle" that holds the letter and its
                // current age in "timing".
                Bundle bundle = new Bundle();
                bundle.putSerializable("letter",letter);
                bundle.putLong("timing",timing);
                Log.d("yzh", "letter = " + letter + "\n timing = " + timing);
                i.putExtra("bundle",bundle);
                context.startService(i);
            }

        }
    }

    private void showNotification() {
        // An empty intent is passed as the notification's intent.
        Intent intent = new Intent();
        if(context == null){
            context = MyApplication.getContext();
        }
        logD("showNotification context = " + context);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.mail_launch_96);
        User uniquer = UserModel.getInstance().getCurrentUser().getMyUniquer();
        // The title is the uniquer's username, or a fixed greeting when no uniquer is loaded.
        if(uniquer != null){
            BmobNotificationManager.getInstance(context).showNotification(largeIcon,uniquer.getUsername(),"新收到一封信!","收到一封信",intent);
        }else {
            BmobNotificationManager.getInstance(context).showNotification(largeIcon,"嘿!","新收到一封信!","收到一封信",intent);
        }
    }
}
