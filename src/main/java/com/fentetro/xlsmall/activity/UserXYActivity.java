/*
 * Shows the user agreement screen from its layout and closes it when the title bar's back view is
 * tapped; it keeps no state.
 */
package com.fentetro.xlsmall.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.fentetro.xlsmall.R;

/**
 * 用户协议
 */
public class UserXYActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_xy);
        findViewById(R.id.tv_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing returns to whichever screen opened the agreement, such as the login
                // screen's agreement row.
                finish();
            }
        });
    }
}
