package com.amazon.iap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The device's own store of Amazon entitlement receipts.
 */
public class EntitlementsDataSource {
    private static final String TABLE = "entitlements";
    private static final String[] COLUMNS = {"receipt_id", "cancel_date"};

    private final SQLiteOpenHelper helper;
    private SQLiteDatabase database;

    public EntitlementsDataSource(Context context) {
        helper = new SQLiteOpenHelper(context, "entitlements.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (receipt_id TEXT PRIMARY KEY, user_id TEXT NOT NULL, "
                        + "sku TEXT NOT NULL, purchase_date INTEGER, cancel_date INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open() {
        database = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    private EntitlementRecord first(String selection, String[] args, String orderBy) {
        try (Cursor cursor = database.query(TABLE, COLUMNS, selection, args, null, null, orderBy, "1")) {
            return cursor.moveToFirst() ? new EntitlementRecord(cursor.getString(0), cursor.getLong(1)) : null;
        }
    }

    public EntitlementRecord getLatestEntitlementRecordBySku(String userId, String sku) {
        return first("user_id = ? AND sku = ?", new String[]{userId, sku}, "purchase_date DESC");
    }

    public EntitlementRecord getEntitlementRecordByReceiptId(String receiptId) {
        return first("receipt_id = ?", new String[]{receiptId}, null);
    }

    public void cancelEntitlement(String receiptId, long cancelDate) {
        ContentValues values = new ContentValues();
        values.put("cancel_date", cancelDate);
        database.update(TABLE, values, "receipt_id = ?", new String[]{receiptId});
    }

    public void insertOrUpdateEntitlementRecord(String receiptId, String userId, String sku, long purchaseDate,
                                                long cancelDate) {
        ContentValues values = new ContentValues();
        values.put("receipt_id", receiptId);
        values.put("user_id", userId);
        values.put("sku", sku);
        values.put("purchase_date", purchaseDate);
        values.put("cancel_date", cancelDate);
        database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
