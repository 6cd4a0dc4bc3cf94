/*
 * Wraps the match layout in a Dialog and keeps its one TextView, so callers can change the message
 * while the dialog is showing.
 */
package com.github.talsavel;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

/**
 * The match dialog: one line of text telling how matching goes.
 */
public class MyDialog extends Dialog {

    private TextView mTvHit;

    public MyDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_match);
        mTvHit = findViewById(R.id.mTvHit);
    }

    /**
     * Only builds the dialog; the caller sets its listeners and shows it.
     */
    public static MyDialog showDialog(Context context) {
        return new MyDialog(context);
    }

    /**
     * Safe to call any time after construction, because the view is looked up in the constructor.
     */
    public void setHitText(String text) {
        mTvHit.setText(text);
    }
}
