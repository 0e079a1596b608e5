/*
 * Manages the app's single SQLite database file: it creates the full schema, upgrades older files,
 * and runs caller work inside transactions. Android's SQLiteOpenHelper calls onCreate or onUpgrade
 * when the file is first opened for writing, then calls onOpen. onOpen turns on foreign-key
 * enforcement for writable connections. All schema statements go through execStatements, which
 * logs a failing statement and moves on, so a bad statement never aborts creation or dropping. One
 * shared instance is handed out, and runInTransaction uses a per-instance monitor so that callback
 * transactions run one at a time.
 */
package org.belrenex.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Arrays;
import java.util.List;

import org.belrenex.android.util.Logger;

public class VocabDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Zero-length array used only as the monitor for runInTransaction; its contents are never
     * read.
     */
    private final int[] lock = new int[0];
	/**
	 * Shared instance created lazily by getInstance and kept for the life of the process.
	 */
	private static VocabDatabaseHelper instance;

    private VocabDatabaseHelper(Context context) {
        // Schema version 178: a file stamped with a lower version triggers onUpgrade on open, and
        // a new file goes through onCreate.
        super(context, "org.belrenex.android.db", null, 178);
    }

    /**
     * Synchronized so that two threads can't build two helpers. Only the first caller's context is
     * kept; the context passed on later calls is ignored.
     */
    public static synchronized VocabDatabaseHelper getInstance(Context context) {
        if (VocabDatabaseHelper.instance == null) {
            VocabDatabaseHelper.instance = new VocabDatabaseHelper(context);
        }
        return VocabDatabaseHelper.instance;
    }

    @Override
	public void onCreate(SQLiteDatabase db) {
        createTables(db);
	}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.info("Upgrade database from version " + oldVersion + " to " + newVersion);

        // Files older than 176 are not migrated; every table is dropped and rebuilt empty, so
        // their stored data is lost.
        if (oldVersion < 176) {
            // rebuild the database from scratch
            dropTables(db);
            onCreate(db);
            return;
        }

        // Versions 176 and 177 are migrated in place. If any migration statement throws
        // SQLiteException, for example because a column already exists, the code falls back to a
        // full drop and rebuild.
        if (oldVersion < 178) {
            try {
                migrateTo178(db);
                // Recording the reached version lets the exact-match steps below continue the
                // chain from here.
                oldVersion = 178;
            } catch (SQLiteException e) {
                Logger.error("Error during upgrade database from version " + oldVersion + " to "
                        + newVersion + ". " + e.getMessage() + " Recreating database...");
                dropTables(db);
                onCreate(db);
                return;
            }
        }

        // Each later step matches one exact version and advances it by one, so a file passes
        // through the steps in order, one after another.
        if (oldVersion == 178) {
            oldVersion++;
        }

        if (oldVersion == 179) {
            oldVersion++;
        }
    }

    /**
     * Adds the two audio columns that createTables already defines for new files, then renumbers
     * ts.type values. Unlike createTables, these statements are not wrapped by execStatements, so
     * a failure propagates to onUpgrade.
     */
    private void migrateTo178(SQLiteDatabase db) {
        // TABLE readerDictionary: ADD audio_base_url text
        db.execSQL("ALTER TABLE readerDictionary ADD COLUMN audio_base_url text;");
        // TABLE worddetails: ADD audio_file text
        db.execSQL("ALTER TABLE worddetails ADD COLUMN audio_file text;");

        // Order matters: 2 becomes 0 before 5 becomes 2. If the order were reversed, a row
        // starting at 5 would end at 0 instead of 2. With this order, rows 2, 4 and 5 end as 0, 1
        // and 2.
        db.execSQL("UPDATE ts SET type='0' WHERE type='2'");
        db.execSQL("UPDATE ts SET type='1' WHERE type='4'");
        db.execSQL("UPDATE ts SET type='2' WHERE type='5'");
    }
	/**
	 * Builds every table and index for a fresh or rebuilt file. Tables use IF NOT EXISTS, but the
	 * indexes don't, so repeating an index creation fails; execStatements logs that failure and
	 * carries on.
	 */
	public void createTables (SQLiteDatabase db) {

        if (Logger.isTraceEnabled()) {
            Logger.info("Creating the database");
        }
        // CREATE TABLES

        execStatements(db, "create table if not exists user_credentials (_id integer primary key autoincrement, usr_name text, usr_psswd text, dict_id text, usr_email text);");
        execStatements(db, "create table if not exists book (_id integer primary key, name text, cover_id integer, cover_n text, cover_t integer, ks_mkn integer default 0, ks_rep integer default 0, ks_total integer default 0, product text );");

        execStatements(db, "CREATE INDEX idx_book_name_id ON book(name)");
        execStatements(db, "CREATE INDEX idx_book_product_ref_id ON book(product)");

        // The deferred constraint checks book_id at commit time, so within a transaction a chapter
        // may be inserted before its book.
        execStatements(db, "create table if not exists chapter (_id integer primary key, ch_name text, ch_ks_mkn integer default 0, ch_ks_rep integer default 0, ch_ks_total integer default 0, ch_cur_tc integer, ch_prg integer, ch_time integer, book_id integer, chapter_index integer, TO_BE_SYNCED integer default 0, FOREIGN KEY(book_id) REFERENCES book(_id) DEFERRABLE INITIALLY DEFERRED);");

        execStatements(db, "create table if not exists chapterText (_id integer primary key);");

        execStatements(db, "create table if not exists section (_id integer primary key, sctn_file_name text, sctn_pos_start integer, sctn_pos_end integer, sctn_time_start integer, sctn_time_end integer, chtext_id integer, ind integer, FOREIGN KEY(chtext_id) REFERENCES chapterText(_id));");
        execStatements(db, "create table if not exists textChunk (_id integer primary key autoincrement, pos_start integer, pos_end integer, text text, time_start integer, time_end integer, cht_id integer, FOREIGN KEY(cht_id) REFERENCES section(_id));");

        // item has no primary key, so nothing stops two rows from sharing an _id.
        execStatements(db, "create table if not exists item (_id integer, pos_start integer, pos_end integer, tc_id integer, section_id integer, FOREIGN KEY(tc_id) REFERENCES textChunk(_id)FOREIGN KEY(section_id) REFERENCES section(_id));");

        execStatements(db, "create table if not exists readerDictionary (_id integer primary key, dict_id integer, dict_name text, audio_base_url text);");

        execStatements(db, "create table if not exists textItemWordInfo (_id integer primary key, item_id integer, rd_id integer, FOREIGN KEY(rd_id) REFERENCES readerDictionary(_id) ON DELETE CASCADE );");
        execStatements(db, "CREATE INDEX idx_item_id ON textItemWordInfo(item_id)");
        execStatements(db, "create table if not exists worddetails (_id integer primary key autoincrement, b_form text, definition text, dic_id integer, example text, inflection text, lexeme_id integer, partfspeech text, translation text, tr_def text, tr_ex text, tr_mean text, tr_id integer, audio_file text );");
        execStatements(db, "CREATE INDEX idx_wd_tr_id ON worddetails(tr_id)");

        execStatements(db, "create table if not exists text_item_to_worddetails (_id integer primary key autoincrement, TEXT_ITEM_ID integer, WORD_DETAIL_ID integer, FOREIGN KEY(TEXT_ITEM_ID) REFERENCES textItemWordInfo(_id ) ON DELETE CASCADE, FOREIGN KEY(WORD_DETAIL_ID) REFERENCES worddetails(_id ) ON DELETE CASCADE );");
        execStatements(db, "create table if not exists ts (_id integer primary key, server_id integer default 0, st integer default 0, st_view_count integer default 0, st_c_value integer default 0, type text, lex_id integer, chapter_id integer, st_new integer default 0, TO_BE_SYNCED integer default 0, TO_BE_ADDED integer default 0, FOREIGN KEY(chapter_id) REFERENCES chapter(_id) ON DELETE CASCADE );");
        execStatements(db, "CREATE INDEX idx_trans_id ON ts(lex_id)");
        execStatements(db, "create table if not exists web_transaction (_id integer primary key, state integer default 0, timestamp integer, action text, uuid text, msg text );");
        execStatements(db, "create table if not exists bundle (key text, value text, tr_id integer, FOREIGN KEY(tr_id) REFERENCES web_transaction(_id) ON DELETE CASCADE );");

        execStatements(db, "create table if not exists knowledge_filter (_id integer primary key, TO_BE_RELOADED integer default 0 );");
        execStatements(db, "create table if not exists knowledge_filter_item (_id integer, kn_status integer, kn_filter_id integer, FOREIGN KEY(kn_filter_id) REFERENCES knowledge_filter(_id));");

        // SQLite accepts foreign keys to tables created later (difficulty, product_image) and
        // checks them only when rows change. This lets product and product_image reference each
        // other.
        execStatements(db, "create table if not exists product (_id integer primary key autoincrement, app_id text, title text, type text, author text, difficulty_id integer, length text, pages text, desc_short text, desc_full text, price text, currency text, url text, publisher text, year text, edition text, retold_by text, icon_ref integer, IS_PURCHASED integer default 0, FOREIGN KEY(difficulty_id) REFERENCES difficulty(_id) ON DELETE CASCADE, FOREIGN KEY(icon_ref) REFERENCES product_image(_id) ON DELETE CASCADE );");
        execStatements(db, "CREATE INDEX idx_prod_app_id ON product(app_id)");
        execStatements(db, "CREATE INDEX idx_product_name_id ON product(title)");
        // With ON CONFLICT IGNORE, inserting a name that already exists is silently skipped
        // instead of failing; product_category below works the same way.
        execStatements(db, "create table if not exists difficulty (_id integer primary key autoincrement, name text, level integer, is_selected integer default 1,UNIQUE( name ) ON CONFLICT IGNORE );");
        execStatements(db, "CREATE INDEX idx_diff_name ON difficulty(name)");
        execStatements(db, "create table if not exists product_image (_id integer primary key autoincrement, prod_ref integer, small text, medium text, large text, elarge text, FOREIGN KEY(prod_ref) REFERENCES product(_id) ON DELETE CASCADE );");
        execStatements(db, "create table if not exists purchase_option (_id integer primary key autoincrement, prod_ref integer, app_id text, url text, prod_id text, ac text, price text, currency text, type integer, FOREIGN KEY(prod_ref) REFERENCES product(_id) ON DELETE CASCADE );");
        execStatements(db, "CREATE INDEX idx_option_ac_id ON purchase_option(ac)");
        execStatements(db, "create table if not exists sub_product (_id integer primary key autoincrement, purch_ref integer, title text, number integer, prod_id text, ac text, price text, currency text, FOREIGN KEY(purch_ref) REFERENCES purchase_option(_id) ON DELETE CASCADE );");
        execStatements(db, "CREATE INDEX idx_subproduct_ac_id ON sub_product(ac)");
        execStatements(db, "create table if not exists banner (_id integer primary key autoincrement, app_id text, url text, image_ref integer,  prod_id text,  FOREIGN KEY(image_ref) REFERENCES product_image(_id) ON DELETE CASCADE );");
        execStatements(db, "create table if not exists copyright (_id integer , copyright_info text);");
        execStatements(db, "create table if not exists purchased_product (_id integer primary key autoincrement, user_id integer, prod_id text, ac text, FOREIGN KEY(user_id) REFERENCES user_credentials(_id) ON DELETE CASCADE );");
        execStatements(db, "create table if not exists activated_content (_id integer primary key autoincrement, content_id integer, prod_id integer, content_type integer, FOREIGN KEY(prod_id) REFERENCES purchased_product(_id) ON DELETE CASCADE );");
        execStatements(db, "create table if not exists product_category (_id integer primary key autoincrement, name text,is_selected integer default 1,UNIQUE( name ) ON CONFLICT IGNORE );");
        execStatements(db, "CREATE INDEX idx_cat_name ON product_category(name)");
        execStatements(db, "create table if not exists product_to_category (MARKET_PRODUCT_ID integer , CATEGORY_ID integer , FOREIGN KEY(MARKET_PRODUCT_ID) REFERENCES product(_id) ON DELETE CASCADE ,FOREIGN KEY(CATEGORY_ID) REFERENCES product_category(_id) ON DELETE CASCADE );");
    }

    /**
     * Drops every table and index that createTables makes, using IF EXISTS so that a partly built
     * schema is handled. SQLite removes a table's indexes along with the table, so the separate
     * index drops that follow a table drop find nothing, which the IF EXISTS clause allows.
     */
    public void dropTables(SQLiteDatabase db) {
        if (Logger.isTraceEnabled()) {
            Logger.info("Dropping the database");
        }
        execStatements(db, "drop table if exists user_credentials");
        execStatements(db, "drop table if exists chapter");
        execStatements(db, "drop table if exists book");
        execStatements(db, "DROP INDEX if exists idx_book_product_ref_id");
        execStatements(db, "DROP INDEX if exists idx_book_name_id");
        execStatements(db, "drop table if exists item");
        execStatements(db, "drop table if exists textChunk");
        execStatements(db, "drop table if exists section");
        execStatements(db, "drop table if exists chapterText");

        execStatements(db, "drop table if exists text_item_to_worddetails");
        execStatements(db, "drop table if exists textItemWordInfo");
        execStatements(db, "DROP INDEX if exists idx_wd_tr_id");
        execStatements(db, "drop table if exists worddetails");
        execStatements(db, "drop table if exists readerDictionary");
        execStatements(db, "DROP INDEX if exists idx_trans_id");
        execStatements(db, "drop table if exists ts");
        execStatements(db, "drop table if exists web_transaction");
        execStatements(db, "drop table if exists bundle");

        execStatements(db, "drop table if exists knowledge_filter");
        execStatements(db, "drop table if exists knowledge_filter_item");

        execStatements(db, "DROP INDEX if exists idx_prod_app_id");
        execStatements(db, "drop table if exists product");
        execStatements(db, "DROP INDEX if exists idx_product_name_id");
        execStatements(db, "drop table if exists difficulty");
        execStatements(db, "DROP INDEX if exists idx_diff_name");
        execStatements(db, "drop table if exists product_image");
        execStatements(db, "DROP INDEX if exists idx_option_ac_id");
        execStatements(db, "drop table if exists purchase_option");
        execStatements(db, "DROP INDEX if exists idx_subproduct_ac_id");
        execStatements(db, "drop table if exists sub_product");
        execStatements(db, "drop table if exists banner");
        execStatements(db, "drop table if exists copyright");
        execStatements(db, "drop table if exists purchased_product");
        execStatements(db, "drop table if exists activated_content");
        execStatements(db, "drop table if exists product_category");
        execStatements(db, "DROP INDEX if exists idx_cat_name");
        execStatements(db, "drop table if exists product_to_category");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Runs each statement in turn, logging it when logging is on. A RuntimeException, which
     * includes SQLiteException, is logged and swallowed so that the remaining statements still
     * run; callers get no signal that a statement failed.
     */
    private final void execStatements(SQLiteDatabase db, String... statements) {
        List<String> stms = Arrays.asList(statements);
        for (String stm : stms) {
            if (Logger.isLoggingEnabled()){
                Logger.debug(stm);
            }
            try {
                db.execSQL(stm);
            } catch (RuntimeException re) {
                Logger.logThrowable(re);
            }
        }
    }

    /**
     * Runs the callback in one transaction on the writable database and returns its result. Any
     * Throwable from the callback is logged and swallowed, and the transaction is not marked
     * successful, so endTransaction rolls it back and the method returns null. A null result
     * therefore can't be told apart from a callback that returned null.
     */
    public <T> T runInTransaction(DatabaseCallback<T> executable) {
    	// Fetched before taking the lock, so opening the file, and any onCreate or onUpgrade this
    	// triggers, happens outside the monitor.
    	final SQLiteDatabase db = getWritableDatabase();
        // Serializes callers that use this same instance, so their transactions never interleave.
        synchronized (lock) {
            T result = null;
            db.beginTransaction();
            try {
                result = executable.execute(db);
                db.setTransactionSuccessful();
            } catch (final Throwable e) {
                Logger.logThrowable(e);
            } finally {
                // endTransaction either commits or rolls back; a failure here is also only logged,
                // and any result already produced is still returned.
                try {
                    db.endTransaction();
                } catch (final Throwable e) {
                    Logger.logThrowable(e);
                }
            }
            return result;
        }
    }

}
