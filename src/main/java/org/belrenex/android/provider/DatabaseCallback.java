package org.belrenex.android.provider;

import android.database.sqlite.SQLiteDatabase;

/**
 * Work run by VocabDatabaseHelper.runInTransaction inside one database transaction.
 */
public interface DatabaseCallback<T> {

	T execute(SQLiteDatabase db);
}
