/* Stand-in for SQLCipher's exception for a read outside the rows (see database/SQLiteDatabase). */
package net.sqlcipher;

public class CursorIndexOutOfBoundsException extends IndexOutOfBoundsException {
    public CursorIndexOutOfBoundsException(String message) {
        super(message);
    }
}
