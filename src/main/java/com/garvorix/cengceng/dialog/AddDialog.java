/*
 * Shows a full-width sheet at the bottom of the screen for entering one piece of text. Cancel only
 * closes it. Save copies the field into word and then calls the listener from setSaveListener,
 * which reads the text back through getWord. Save does not close the sheet itself, so closing is
 * left to that listener.
 */
package com.garvorix.cengceng.dialog;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alranex.android.geek.GeekActivity;
import com.alranex.android.geek.GeekDialog;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.R;

public class AddDialog extends GeekDialog {

    @FindViewById(id = R.id.words)
    private EditText wordsEt;

    @FindViewById(id = R.id.cancel)
    private TextView cancelTv;

    @FindViewById(id = R.id.save)
    private TextView saveTv;

    private View.OnClickListener saveListener;

    private String word;

    public AddDialog(GeekActivity activity) {
        super(activity);

        setContentView(R.layout.dialog_add, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setGravity(Gravity.BOTTOM);

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        saveTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is captured before the listener runs, so the listener can read it
                // through getWord().
                word = wordsEt.getText().toString();
                if (saveListener != null) {
                    saveListener.onClick(v);
                }
            }
        });
    }

    /**
     * Returns null until save is tapped once; after that it keeps the last saved text even if the
     * field is edited again.
     */
    public String getWord() {
        return word;
    }

    /**
     * Replaces any earlier listener; with none set, save only captures the text.
     */
    public void setSaveListener(View.OnClickListener saveListener) {
        this.saveListener = saveListener;
    }
}
