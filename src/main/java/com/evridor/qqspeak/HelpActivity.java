/*
 * Displays the help layout; any further behavior comes from BaseActivity.
 */
package com.evridor.qqspeak;

import android.os.Bundle;

public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
    }
}
