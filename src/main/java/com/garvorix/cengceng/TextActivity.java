/*
 * Shows a title and body chosen by the flag extra, and the back text closes the screen.
 */
package com.garvorix.cengceng;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alranex.android.geek.view.FindViewById;

/**
 * Shows one of the app's texts, chosen by the int extra "flag": 1 service agreement,
 * 2 recommendation rules, 3 help.
 */
public class TextActivity extends BaseActivity {
    @FindViewById(id = R.id.text_back)
    private TextView backTv;

    @FindViewById(id = R.id.text_title)
    private TextView titleTv;

    @FindViewById(id = R.id.text_body)
    private TextView bodyTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        // A missing flag defaults to 1, and any value other than 2 or 3 also falls through to the
        // first texts.
        int flag = getIntent().getIntExtra("flag", 1);
        if (flag == 2) {
            titleTv.setText(R.string.text_title_2);
            bodyTv.setText(R.string.text_body_2);
        } else if (flag == 3) {
            titleTv.setText(R.string.text_title_3);
            bodyTv.setText(R.string.text_body_3);
        } else {
            titleTv.setText(R.string.text_title_1);
            bodyTv.setText(R.string.text_body_1);
        }
        backTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
