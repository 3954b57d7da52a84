package com.velrotor.reader.model.content;

import static com.velrotor.reader.model.database.DatabaseHelper.getInt;
import static com.velrotor.reader.model.database.DatabaseHelper.getString;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velrotor.reader.model.database.DatabaseHelper;

import java.io.Serializable;

/**
 * A section of a stored catalog (e.g. "Front", "Sport"): its name, the page it starts on and its
 * category. Stored as a row of the sections table.
 */
public class Section implements Serializable, Container {

    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "sections";

    private final String customer;
    private final int catalog;
    private final int id;
    private final String name;
    private final int page;
    private final int category;

    public Section(String customer, int catalog, int id, String name, int page, int category) {
        this.customer = customer;
        this.catalog = catalog;
        this.id = id;
        this.name = name;
        this.page = page;
        this.category = category;
    }

    /**
     * The column names match getInsertValues; a missing column throws IllegalArgumentException.
     */
    public static Section fromCursor(Cursor cursor) {
        return new Section(getString(cursor, "customer"), getInt(cursor, "catalog"), getInt(cursor, "id"),
                getString(cursor, "name"), getInt(cursor, "page"), getInt(cursor, "category"));
    }

    /**
     * The stored section the article belongs to, or null when it is not in the database.
     */
    public static Section findArticleSection(Context context, Article article) {
        return DatabaseHelper.getDatabaseHelper(context)
                .getSection(article.getCustomer(), article.getCatalog(), article.getSectionId());
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {
        // No _id is put, so the database assigns it; customer, catalog and id are unique in the
        // table, so a replacing insert overwrites the same section.
        ContentValues values = new ContentValues();
        values.put("customer", customer);
        values.put("catalog", catalog);
        values.put("id", id);
        values.put("name", name);
        values.put("page", page);
        values.put("category", category);
        return values;
    }

    public String getName() {
        return name;
    }
}
