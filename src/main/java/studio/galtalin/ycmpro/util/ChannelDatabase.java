package studio.galtalin.ycmpro.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import studio.galtalin.ycmpro.model.db.ChannelData;
import studio.galtalin.ycmpro.youtube.model.ChannelInfo;

/**
 * The stored channels: one row per channel id, kept in insertion order. Counts are decimal
 * strings, "-1" when unknown; dates are "yyyy-MM-dd".
 */
public class ChannelDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "channels";
    private static final String[] COLUMNS = {"added_date", "thumbnail", "title", "old_view_count",
            "old_subscriber_count", "view_count", "subscriber_count", "updated_date"};
    private static ChannelDatabase instance;

    private ChannelDatabase(Context context) {
        super(context, "channels.db", null, 1);
    }

    public static synchronized ChannelDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ChannelDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, name TEXT, title TEXT, thumbnail TEXT,"
                + " view_count TEXT, subscriber_count TEXT, old_view_count TEXT, old_subscriber_count TEXT,"
                + " added_date TEXT, updated_date TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private static String count(BigInteger value) {
        return value == null ? "-1" : value.toString();
    }

    /** Stored channel ids, in the order they were added. */
    public ArrayList<String> getChannels() {
        ArrayList<String> ids = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id"}, null, null, null, null, "rowid");
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return ids;
    }

    public String getChannelName(String id) {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"name"}, "id = ?", new String[]{id}, null, null, null);
        String name = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return name;
    }

    /** The stored row of id, or null when id is not stored. */
    public ChannelData getChannel(String id) {
        Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, "id = ?", new String[]{id}, null, null, null);
        ChannelData data = null;
        if (cursor.moveToFirst()) {
            data = new ChannelData(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7));
        }
        cursor.close();
        return data;
    }

    /**
     * A known id gets the latest counts, title, thumbnail and update date and keeps its baselines
     * and added date. A new id is inserted (name = title) with its current counts as baselines.
     */
    public void saveChannel(ChannelInfo info) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("title", info.getTitle());
        values.put("thumbnail", info.getThumbnailUrl());
        values.put("view_count", count(info.getViewCount()));
        values.put("subscriber_count", count(info.getSubscriberCount()));
        values.put("updated_date", today());
        if (db.update(TABLE, values, "id = ?", new String[]{info.getId()}) == 0) {
            values.put("id", info.getId());
            values.put("name", info.getTitle());
            values.put("old_view_count", count(info.getViewCount()));
            values.put("old_subscriber_count", count(info.getSubscriberCount()));
            values.put("added_date", today());
            db.insert(TABLE, null, values);
        }
    }

    public void deleteChannel(String id) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{id});
    }

    /** Inserts the ids not stored yet, with that name and unknown ("-1") counts and baselines. */
    public void addChannels(String name, String[] ids) {
        SQLiteDatabase db = getWritableDatabase();
        for (String id : ids) {
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("name", name);
            values.put("title", name);
            values.put("view_count", "-1");
            values.put("subscriber_count", "-1");
            values.put("old_view_count", "-1");
            values.put("old_subscriber_count", "-1");
            values.put("added_date", today());
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }
}
