package android.support.v4.e;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

/**
 * The base of c and d: the framework's CursorAdapter under the short names they override.
 */
public abstract class a_2 extends CursorAdapter {

    public a_2(Context context, Cursor cursor) {
        super(context, cursor);
    }

    public abstract View a(Context context, Cursor cursor, ViewGroup parent);

    public View b(Context context, Cursor cursor, ViewGroup parent) {
        return a(context, cursor, parent);
    }

    public abstract void a(View view, Context context, Cursor cursor);

    public Cursor b(Cursor newCursor) {
        return super.swapCursor(newCursor);
    }

    public CharSequence c(Cursor cursor) {
        return super.convertToString(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return a(context, cursor, parent);
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        return b(context, cursor, parent);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        a(view, context, cursor);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        return b(newCursor);
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        return c(cursor);
    }
}
