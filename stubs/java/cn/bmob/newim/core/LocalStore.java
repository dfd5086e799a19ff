/*
 * Stand-in for the IM SDK's device store: conversations, messages and user infos in SQLite,
 * conversations and messages kept per owner (the connected user).
 */
package cn.bmob.newim.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMUserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LocalStore extends SQLiteOpenHelper {

    public LocalStore(Context context) {
        super(context, "newim.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE conversation(owner TEXT, id TEXT, title TEXT, icon TEXT, PRIMARY KEY(owner, id))");
        db.execSQL("CREATE TABLE message(_id INTEGER PRIMARY KEY AUTOINCREMENT, owner TEXT, conv TEXT, fromId TEXT,"
                + " toId TEXT, content TEXT, msgType TEXT, extra TEXT, createTime INTEGER)");
        db.execSQL("CREATE TABLE user(id TEXT PRIMARY KEY, name TEXT, avatar TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The owner's conversations, the last saved first. */
    public List<BmobIMConversation> conversations(String owner) {
        return conversations("owner=? ORDER BY rowid DESC", owner);
    }

    public BmobIMConversation conversation(String owner, String id) {
        List<BmobIMConversation> list = conversations("owner=? AND id=?", owner, id);
        return list.isEmpty() ? null : list.get(0);
    }

    private List<BmobIMConversation> conversations(String where, String... args) {
        List<BmobIMConversation> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, title, icon FROM conversation WHERE " + where, args)) {
            while (c.moveToNext()) {
                list.add(new BmobIMConversation(c.getString(0), c.getString(1), c.getString(2), false));
            }
        }
        return list;
    }

    public void save(String owner, BmobIMConversation conv) {
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO conversation VALUES(?, ?, ?, ?)",
                new Object[]{owner, conv.getConversationId(), conv.getConversationTitle(), conv.getConversationIcon()});
    }

    public void save(BmobIMUserInfo info) {
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO user VALUES(?, ?, ?)",
                new Object[]{info.getUserId(), info.getName(), info.getAvatar()});
    }

    /** Stores the message in the owner's conversation with the other party and sets its row id. */
    public void save(String owner, BmobIMMessage m) {
        ContentValues v = new ContentValues();
        v.put("owner", owner);
        v.put("conv", owner.equals(m.getFromId()) ? m.getToId() : m.getFromId());
        v.put("fromId", m.getFromId());
        v.put("toId", m.getToId());
        v.put("content", m.getContent());
        v.put("msgType", m.getMsgType());
        v.put("extra", m.getExtra());
        v.put("createTime", m.getCreateTime());
        m.setId(getWritableDatabase().insert("message", null, v));
    }

    /** The newest limit messages of the conversation (all before `before` if given), oldest first. */
    public List<BmobIMMessage> messages(String owner, String conv, BmobIMMessage before, int limit) {
        List<String> args = new ArrayList<>(Arrays.asList(owner, conv));
        String sql = "SELECT fromId, toId, content, msgType, extra, createTime, _id FROM message WHERE owner=? AND conv=?";
        if (before != null) {
            sql += " AND (createTime<? OR (createTime=? AND _id<?))";
            String time = String.valueOf(before.getCreateTime());
            args.addAll(Arrays.asList(time, time, String.valueOf(before.getId())));
        }
        args.add(String.valueOf(limit));
        List<BmobIMMessage> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql + " ORDER BY createTime DESC, _id DESC LIMIT ?", args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                BmobIMMessage m = new BmobIMMessage();
                m.setFromId(c.getString(0));
                m.setToId(c.getString(1));
                m.setContent(c.getString(2));
                m.setMsgType(c.getString(3));
                m.setExtra(c.getString(4));
                m.setCreateTime(c.getLong(5));
                m.setId(c.getLong(6));
                list.add(m);
            }
        }
        Collections.reverse(list);
        return list;
    }

    public void clear(String owner, String conv, boolean keepConversation) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM message WHERE owner=? AND conv=?", new Object[]{owner, conv});
        if (!keepConversation) {
            db.execSQL("DELETE FROM conversation WHERE owner=? AND id=?", new Object[]{owner, conv});
        }
    }
}
