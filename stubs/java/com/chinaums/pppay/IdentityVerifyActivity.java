package com.chinaums.pppay;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the payment service's identity check (a sign-in service, not rebuilt here): an
 * activity that opens and shows the merchant user it was started for.
 */
public class IdentityVerifyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra("merchantUserId"));
        setContentView(text);
    }
}
