package android.support.v4.e;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class d extends c {

    private int m;

    private a_2 n;

    private d.b o;

    protected int[] j;

    String[] l;

    protected int[] k;

    @Deprecated
    public d(Context context, int layout, Cursor cursor, String[] from, int[] to) {
        super(context, layout, cursor);
        // -1 means no conversion column, so c falls through to n or the superclass.
        this.m = -1;
        this.k = to;
        this.l = from;
        this.a(cursor, from);
    }

    /**
     * Maps each name in from to its column index, throwing if the cursor lacks that column. The
     * array is reused when the length matches; a null cursor clears the mapping.
     */
    private void a(Cursor cursor, String[] from) {
        if (cursor != null) {
            int columnCount = from.length;
            int[] columns = this.j;
            if (columns == null || columns.length != columnCount) {
                columns = new int[columnCount];
                this.j = columns;
            }
            for (int i = 0; i < columnCount; i++) {
                columns[i] = cursor.getColumnIndexOrThrow(from[i]);
            }
        } else {
            this.j = null;
        }
    }

    @Override
    public void a(View view, Context context, Cursor cursor) {
        String text;
        d.b binder = this.o;
        // The loop runs over k, so j needs at least as many entries; from and to are expected to
        // have equal length.
        int count = this.k.length;
        int[] from = this.j;
        int[] to = this.k;
        for (int i = 0; i < count; i++) {
            View v = view.findViewById(to[i]);
            if (v != null) {
                boolean bound = false;
                // A binder returning true takes over the view; otherwise the column is bound as
                // text or image.
                if (binder != null) {
                    bound = binder.a(v, cursor, from[i]);
                }
                if (!bound) {
                    text = cursor.getString(from[i]);
                    if (text == null) {
                        // Null column values show as empty text.
                        text = "";
                    }
                    if (v instanceof TextView) {
                        a((TextView) v, text);
                    } else if (v instanceof ImageView) {
                        a((ImageView) v, text);
                    } else {
                        throw new IllegalStateException(v.getClass().getName()
                                + " is not a  view that can be bounds by this SimpleCursorAdapter");
                    }
                }
            }
        }
    }

    public void a(ImageView v, String value) {
        // A numeric value is used as a drawable resource id; anything else is parsed as a URI,
        // e.g. "42" versus "photo.png".
        try {
            v.setImageResource(Integer.parseInt(value));
        } catch (NumberFormatException nfe) {
            v.setImageURI(Uri.parse(value));
        }
    }

    public void a(TextView v, String text) {
        v.setText(text);
    }

    @Override
    public Cursor b(Cursor newCursor) {
        // Column indexes are recomputed from l against the new cursor before super.b is called.
        a(newCursor, l);
        return super.b(newCursor);
    }

    @Override
    public CharSequence c(Cursor cursor) {
        // Conversion order: n first, then column m, then the superclass.
        if (n != null) {
            return n.a(cursor);
        }
        if (this.m > -1) {
            return cursor.getString(this.m);
        }
        return super.c(cursor);
    }

    public interface b {
        boolean a(View view, Cursor cursor, int i);
    }

    public interface a_2 {
        CharSequence a(Cursor cursor);
    }

}
