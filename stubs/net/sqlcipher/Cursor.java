/*
 * Stand-in for SQLCipher, whose native library has no build for this machine: its cursor type.
 * See database/SQLiteDatabase.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
