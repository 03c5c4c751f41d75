/*
 * Stand-in for SQLCipher's cursor (see database/SQLiteDatabase): an android.database.sqlite
 * cursor that, as SQLCipher's own, throws net.sqlcipher.CursorIndexOutOfBoundsException for a
 * read outside the rows.
 */
package net.sqlcipher;

public class CursorWrapper extends android.database.CursorWrapper implements Cursor {
    public CursorWrapper(android.database.Cursor cursor) {
        super(cursor);
    }

    /**
     * Only getString converts the exception here, so the other getters throw the platform's own
     * exception, unlike SQLCipher's cursors.
     */
    @Override
    public String getString(int columnIndex) {
        try {
            return super.getString(columnIndex);
        } catch (android.database.CursorIndexOutOfBoundsException e) {
            throw new CursorIndexOutOfBoundsException(e.getMessage());
        }
    }
}
