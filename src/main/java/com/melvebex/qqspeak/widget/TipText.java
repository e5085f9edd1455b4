/*
 * Wraps a Toast with a custom view: createTipText inflates the tip layout, sets the text and keeps
 * the Toast for show. Toasts have only two lengths, so the millisecond argument just picks one of
 * them.
 */
package com.melvebex.qqspeak.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evridor.qqspeak.R;

/**
 * A short tip shown like a toast, with its view from R.layout.tiptext.
 */
public class TipText {
    private Toast toast;

    private TipText(Toast toast) {
        this.toast = toast;
    }

    public static TipText createTipText(Context context, String text, int millis) {
        View view = LayoutInflater.from(context).inflate(R.layout.tiptext, null);
        ((TextView) view.findViewById(R.id.tiptext_text)).setText(text);
        Toast toast = new Toast(context);
        toast.setView(view);
        // Anything above 2000 ms gives LENGTH_LONG; 1000, or exactly 2000, gives LENGTH_SHORT.
        toast.setDuration(millis > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        return new TipText(toast);
    }

    public void show() {
        toast.show();
    }
}
