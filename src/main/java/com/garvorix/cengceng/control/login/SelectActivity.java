/*
 * Role-selection screen: opening it clears the user cache, and tapping a role stores its type
 * before starting LoginActivity with a matching "role" extra. The stored type ("anchor" for the
 * job layout, "user" for the user layout) is what the login and binding screens later read to
 * choose routes and send to the server.
 */
package com.garvorix.cengceng.control.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.cache.UserCache;

public class SelectActivity extends BaseActivity {

    @FindViewById(id = R.id.job_layout)
    private View jobLayout;
    @FindViewById(id = R.id.user_layout)
    private View userLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_role_select);

        // Clearing happens before any role is chosen, so a returning visit never keeps the
        // previous user or type.
        UserCache.clean();

        jobLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, LoginActivity.class);
                intent.putExtra("role", "job");
                // The cached type is "anchor" even though the intent extra says "job"; the other
                // screens compare against "anchor" and "user".
                UserCache.putType("anchor");
                startActivity(intent);
            }
        });
        userLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, LoginActivity.class);
                intent.putExtra("role", "user");
                UserCache.putType("user");
                startActivity(intent);
            }
        });
    }
}
