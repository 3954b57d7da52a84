package com.velrotor.reader.model.content;

import android.content.ContentValues;

/**
 * Something stored as one row of a database table: the table it goes into and the column values
 * of its row.
 */
public interface Container {

    String getTableName();

    /**
     * Keys are the column names of the getTableName table.
     */
    ContentValues getInsertValues();
}
