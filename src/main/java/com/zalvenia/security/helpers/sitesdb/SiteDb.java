/*
 * Opens or creates the sites.db SQLite file and, on first open, creates the sites table; rows are
 * plain url and cat pairs with no key or index.
 */
package com.zalvenia.security.helpers.sitesdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The site database: each row a host (url) and the category (cat) it is filtered under, either
 * "webfilter" or a parental-lock category. Shipped empty.
 */
public class SiteDb extends SQLiteOpenHelper {
    public SiteDb(Context context) {
        // Schema version 1; a higher number would trigger onUpgrade.
        super(context, "sites.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sites (url TEXT NOT NULL, cat TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
