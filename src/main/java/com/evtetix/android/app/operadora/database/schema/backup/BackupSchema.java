/*
 * Defines contact_backup, which stores an original and a replaced number, type and label for each
 * contact phone entry, and migrates older copies of that table. create builds the table with four
 * indexes; upgrade, below version 3, moves the old table aside, rebuilds it through create and
 * copies the rows back.
 */
package com.evtetix.android.app.operadora.database.schema.backup;

import android.database.sqlite.SQLiteDatabase;

public class BackupSchema {

    public static void create(SQLiteDatabase db)
    {
        db.execSQL(
                "CREATE TABLE contact_backup (" +
                        "_id integer primary key autoincrement not null, " +
                        "source_id char, " +
                        "phone_id number, " +
                        "contact_id number, " +
                        "account_type char, " +
                        "account_name char, " +
                        "contact_name char, " +
                        "original_number char, " +
                        "original_type numeric, " +
                        "original_label char, " +
                        "replaced_number char, " +
                        "replaced_type numeric, " +
                        "replaced_label char, " +
                        "status char(20), " +
                        "version numeric)");

        db.execSQL("CREATE INDEX idx_backup_src ON contact_backup (source_id asc)");
        db.execSQL("CREATE INDEX idx_backup_phone_id ON contact_backup (phone_id asc)");
        db.execSQL("CREATE INDEX idx_backup_contact_name ON contact_backup (contact_name asc)");
        db.execSQL("CREATE INDEX idx_backup_status ON contact_backup (status asc)");
    }

    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Indexes keep their names when a table is renamed, so they are dropped first; otherwise
        // create would fail on the duplicate index names.
        if(oldVersion < 3) {

            //RENOMEIA TABELA CONTACT_BACKUP
            //BACKUP DOS DADOS
            //DROPA TABELA

            db.execSQL("DROP INDEX IF EXISTS idx_backup_status");
            db.execSQL("DROP INDEX IF EXISTS idx_backup_src");
            db.execSQL("DROP INDEX IF EXISTS idx_backup_phone_id");
            db.execSQL("DROP INDEX IF EXISTS idx_backup_contact_name");

            db.execSQL("ALTER TABLE contact_backup RENAME TO contact_backup_old;");

            create(db);

            // Old num_format_status values go into the new status column, the other columns copy
            // across by name, and _id is kept so row ids stay the same.
            db.execSQL("INSERT INTO contact_backup (_id, source_id, phone_id, contact_id, account_type, account_name, contact_name, original_number, original_type, original_label, replaced_number, replaced_type, replaced_label, status, version) SELECT _id, source_id, phone_id, contact_id, account_type, account_name, contact_name, original_number, original_type, original_label, replaced_number, replaced_type, replaced_label, num_format_status, version FROM contact_backup_old;");

            // SQLiteOpenHelper runs onUpgrade inside a transaction, so a failure at any step rolls
            // the file back to its previous table.
            db.execSQL("DROP TABLE contact_backup_old;");
        }
    }
}
