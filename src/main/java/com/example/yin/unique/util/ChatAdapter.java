/*
 * Turns a list of instant messages ("letters") into list rows, each showing the first ten
 * characters of a letter followed by "...". Each row layout holds a send block and a receive
 * block, and only one is shown. The choice depends on whether the letter's sender id equals the
 * logged-in user's object id. Row views are recycled through a ViewHolder kept as the view's tag.
 */
package com.example.yin.unique.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bmob.newim.bean.BmobIMMessage;

import com.example.yin.unique.R;
import com.example.yin.unique.model.UserModel;

import java.util.List;

public class ChatAdapter extends ArrayAdapter<BmobIMMessage> {

    private Context context;
    private int resourceId;
    /**
     * This is the same list handed to the superclass; getView reads positions from it directly.
     */
    private List<BmobIMMessage> data;

    public ChatAdapter(Context context, int resource, List<BmobIMMessage> data) {
        super(context, resource, data);
        this.context = context;
        this.resourceId = resource;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        BmobIMMessage letter = data.get(position);
        String letterContent = letter.getContent();
        //获取content前十个字
        String letterContentString;
        // A 25-character letter shows its first 10 characters plus "..."; a 4-character letter
        // shows all 4, also followed by "...".
        if (letterContent.length() >= 10) {
            letterContentString = letterContent.substring(0, 10);
        } else {
            letterContentString = letterContent;
        }

        View view;
        ViewHolder viewHolder;
        if (convertView == null) {
            // Because the parent passed is null, layout params declared on the row's root element
            // are not applied to the inflated view.
            view = LayoutInflater.from(context).inflate(resourceId, null);
            //缓存ViewHolder

            viewHolder = new ViewHolder();
            viewHolder.receiveLinear = view.findViewById(R.id.linear_receive);
            viewHolder.sendLinear = view.findViewById(R.id.linear_send);
            viewHolder.tvReceive = view.findViewById(R.id.tv_letter_receive);
            viewHolder.tvSend = view.findViewById(R.id.tv_letter_send);

            // Storing the holder in the tag lets recycled views skip the four findViewById
            // lookups.
            view.setTag(viewHolder);

        } else {
            view = convertView;
            // A recycled view keeps the visibility left by its previous letter, so both branches
            // below must set both blocks explicitly.
            viewHolder = (ViewHolder) view.getTag();
        }

        //如果是当前用户发送的letter
        if (letter.getFromId().equals(UserModel.getInstance().getCurrentUser().getObjectId())) {

            //隐藏receiveLinear
            viewHolder.receiveLinear.setVisibility(View.GONE);
            //使sendLinear显示
            viewHolder.sendLinear.setVisibility(View.VISIBLE);

            //修改发送的letter
            viewHolder.tvSend.setText(letterContentString + "...");
        } else {

            //隐藏sendLinear
            viewHolder.sendLinear.setVisibility(View.GONE);
            //使receiveLinear显示
            viewHolder.receiveLinear.setVisibility(View.VISIBLE);

            //修改接收的letter
            viewHolder.tvReceive.setText(letterContentString + "...");

        }

        return view;
    }

    /**
     * Holds one row's two blocks and their text views.
     */
    class ViewHolder {
        LinearLayout receiveLinear;
        TextView tvReceive;
        LinearLayout sendLinear;
        TextView tvSend;
    }
}
