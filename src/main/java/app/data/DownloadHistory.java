/*
 * Records each download the app starts as one SQLite row and reads the rows back as DownloadItem
 * objects. add writes a row, getAll returns every row in insert order, and deleteByUrl drops rows
 * by their source URL.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import app.model.DownloadItem;

/**
 * The downloads the app has started, kept in SQLite.
 */
public class DownloadHistory extends SQLiteOpenHelper {

    public DownloadHistory(Context context) {
        super(context, "downloads.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is autoincremented, so its order is the order the rows were added, which getAll
        // sorts on; download_id holds the downloader's own id.
        db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, download_id INTEGER, url TEXT, dir_path TEXT, file_name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void add(DownloadItem item) {
        ContentValues values = new ContentValues();
        values.put("download_id", item.getId());
        values.put("url", item.getUrl());
        values.put("dir_path", item.getDirPath());
        values.put("file_name", item.getFileName());
        getWritableDatabase().insert("downloads", null, values);
    }

    /**
     * Oldest first.
     */
    public ArrayList<DownloadItem> getAll() {
        ArrayList<DownloadItem> items = new ArrayList<>();
        // Cursor columns 0 to 3 follow this projection: download_id, url, dir_path, file_name.
        Cursor cursor = getReadableDatabase().query("downloads", new String[]{"download_id", "url", "dir_path", "file_name"}, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                DownloadItem item = new DownloadItem();
                item.setId(cursor.getInt(0));
                item.setUrl(cursor.getString(1));
                item.setDirPath(cursor.getString(2));
                item.setFileName(cursor.getString(3));
                items.add(item);
            }
        } finally {
            // Closed in finally, so the cursor is released even when reading a row throws.
            cursor.close();
        }
        return items;
    }

    /**
     * Every row with this URL goes, so a URL added twice leaves no row behind.
     */
    public void deleteByUrl(String url) {
        getWritableDatabase().delete("downloads", "url = ?", new String[]{url});
    }
}
