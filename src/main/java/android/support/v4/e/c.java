package android.support.v4.e;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class c extends a_2 {

    private int k;

    private int j;

    private LayoutInflater l;

    @Deprecated
    public c(Context context, int layout, Cursor cursor) {
        super(context, cursor);
        // Both layout fields start as the same resource, so the two inflate methods produce
        // identical views.
        this.j = this.k = layout;
        this.l = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View a(Context context, Cursor cursor, ViewGroup parent) {
        // Inflates without attaching; the parent only supplies layout parameters.
        return l.inflate(j, parent, false);
    }

    @Override
    public View b(Context context, Cursor cursor, ViewGroup parent) {
        return l.inflate(k, parent, false);
    }
}
