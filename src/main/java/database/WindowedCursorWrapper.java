/*
 * Wraps a cursor so that window operations reach the windowed cursor underneath. The constructor
 * unwraps nested CursorWrapper layers until it finds an AbstractWindowedCursor. The cross-process
 * methods then delegate to that inner cursor, while ordinary Cursor calls go through the
 * CursorWrapper base to the cursor that was passed in.
 */
package database;

import android.database.AbstractWindowedCursor;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;

public class WindowedCursorWrapper extends CursorWrapper implements CrossProcessCursor {
    private AbstractWindowedCursor windowedCursor;

    public WindowedCursorWrapper(Cursor cursor) {
        super(cursor);

        Cursor c = cursor;
        // The loop unwraps at most 10 layers. For example, a wrapper around a wrapper around a
        // windowed cursor stops at depth 2. A chain deeper than 10 ends on a CursorWrapper and is
        // rejected below.
        int depth = 0;
        while (depth < 10 && c instanceof CursorWrapper) {
            c = ((CursorWrapper) c).getWrappedCursor();
            depth += 1;
        }
        if (!(c instanceof AbstractWindowedCursor)) {
            throw new IllegalArgumentException("Unknown type: " + c.getClass().getName());
        }
        windowedCursor = (AbstractWindowedCursor) c;
    }

    public void setWindow(CursorWindow cursorWindow) {
        windowedCursor.setWindow(cursorWindow);
    }

    @Override
    public void fillWindow(int i, CursorWindow cursorWindow) {
        windowedCursor.fillWindow(i, cursorWindow);
    }

    @Override
    public CursorWindow getWindow() {
        return windowedCursor.getWindow();
    }

    @Override
    public final Cursor getWrappedCursor() {
        return windowedCursor;
    }

    @Override
    public final boolean onMove(int i, int i2) {
        return windowedCursor.onMove(i, i2);
    }
}
