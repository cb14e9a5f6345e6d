package android.support.v4.e;

import android.database.Cursor;
import android.widget.Filter;

class b extends Filter {

    a_2 a;

    interface a_2 {
        Cursor a();

        Cursor a(CharSequence charSequence);

        void a(Cursor cursor);

        CharSequence c(Cursor cursor);
    }

    b(a_2 client) {
        this.a = client;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return a.c((Cursor) resultValue);
    }

    @Override
    protected Filter.FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor = a.a(constraint);
        FilterResults results = new FilterResults();
        // A null cursor from the client is published as zero results with null values.
        if (cursor != null) {
            results.count = cursor.getCount();
        } else {
            cursor = null;
            results.count = 0;
        }
        results.values = cursor;
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = a.a();
        // Skips null results and the cursor already held, so the client is never handed its own
        // current cursor again.
        if (results.values != null && results.values != oldCursor) {
            a.a((Cursor) results.values);
        }
    }
}
