/*
 * Hosts the app's three tabs, writing, featured apps and help, each backed by its own activity
 * inside a TabHost. Radio buttons switch tabs by tag and set the title text. The options menu
 * opens login, sharing, feedback or the market page, or closes the activity. It also owns
 * global_SpeakContent, a static string that ContentActivity fills with the line the user picks.
 */
package com.evridor.qqspeak;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.melvebex.adwall.utils.ChargeUtils;
import com.melvebex.qqspeak.utils.Utils;
import com.umeng.fb.UMFeedbackService;

public class MainTabActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener {
    private static final int SWITCH_USER = 0;
    private static final int SHOW_HELP = 1;
    private static final int SHOW_SHARE = 2;
    private static final int SHOW_FEEDBACK = 3;
    private static final int SHOW_SUPPORT = 4;
    private static final int SHOW_EXIT = 5;

    /**
     * Static so ContentActivity can set it without a reference to this activity; it keeps its
     * value for the life of the process until overwritten.
     */
    public static String global_SpeakContent = "";


    private TabHost mHost;
    private Intent mSpeakIntent;
    private Intent mMWeiBoIntent;
    private Intent mMoreIntent;
    private TextView tv_title;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.maintabs);
        mSpeakIntent = new Intent(this, SpeakActivity.class);
        mMoreIntent = new Intent(this, HelpActivity.class);
        mMWeiBoIntent = new Intent(this, MyAppActivity.class);

        // onCheckedChanged uses mHost and tv_title, which are set only by the two calls after this
        // one. The radios must not change check state before onCreate finishes.
        initRadios();
        setupIntent();
        setupView();
    }

    private void setupView(){

        tv_title = (TextView)findViewById(R.id.title);
        // The title starts as the app name and is replaced by the tab name once a radio is
        // checked.
        tv_title.setText(getResources().getString(R.string.app_name));

        ImageButton img_btn_right = (ImageButton)findViewById(R.id.title_btn_right);
        img_btn_right.setImageResource(R.drawable.skin_feed_icon_review_praise);
        img_btn_right.setVisibility(View.VISIBLE);
        img_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openAppShare(MainTabActivity.this);
            }
        });
    }

    private void initRadios() {

        ((RadioButton) findViewById(R.id.radio_button0)).setOnCheckedChangeListener(this);

        RadioButton rb2 = (RadioButton) findViewById(R.id.radio_button3);
        rb2.setOnCheckedChangeListener(this);
        ChargeUtils charge = new ChargeUtils(this);
        // The featured-apps radio is hidden when ChargeUtils disallows ads. Its tab is still added
        // in setupIntent but can't be reached from the radios.
        if(charge.isAllowAd()){
            rb2.setVisibility(View.VISIBLE);
        }else {
            rb2.setVisibility(View.GONE);
        }
        ((RadioButton) findViewById(R.id.radio_button2)).setOnCheckedChangeListener(this);

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the newly checked button acts; calls for a button being unchecked are ignored.
        if (isChecked)
            switch (buttonView.getId()) {
                case R.id.radio_button0:
                    mHost.setCurrentTabByTag("speak_tab");
                    tv_title.setText("写说说");
                    break;
                case R.id.radio_button2:
                    mHost.setCurrentTabByTag("more_tab");
                    tv_title.setText("帮助中心");
                    break;
                case R.id.radio_button3:
                    mHost.setCurrentTabByTag("mweibo_tab");
                    tv_title.setText("精品应用");
                    break;
            }
    }

    /**
     * Tabs are added as speak, featured apps, help, and the first one, speak_tab, shows at start.
     * These tags must match the ones used in onCheckedChanged.
     */
    private void setupIntent() {
        this.mHost = getTabHost();
        mHost.addTab(buildTabSpec(
                "speak_tab",
                "home",
                R.drawable.ic_launcher,
                mSpeakIntent));
        mHost.addTab(buildTabSpec(
                "mweibo_tab",
                "info",
                R.drawable.ic_launcher,
                mMWeiBoIntent));
        mHost.addTab(buildTabSpec(
                "more_tab",
                "more",
                R.drawable.ic_launcher,
                mMoreIntent));
    }

    private TabHost.TabSpec buildTabSpec(String tag, String resLabel,
                                         int resIcon, final Intent content) {
        // Each tab's content is an activity started from the given intent, and every tab uses the
        // launcher icon.
        return this.mHost
                .newTabSpec(tag)
                .setIndicator(resLabel, getResources().getDrawable(resIcon))
                .setContent(content);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group 0 holds the account and sharing items, and group 1 holds feedback, support and
        // exit. The third argument sets the display order.
        menu.add(0, SWITCH_USER, 1, "更换账号");
        menu.add(0, SHOW_SHARE, 3, "分享");
        menu.add(1, SHOW_FEEDBACK, 4, "意见反馈");
        menu.add(1, SHOW_SUPPORT, 5, "五星支持");
        menu.add(1, SHOW_EXIT, 6, "退出");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case SWITCH_USER:
                // Opens the login screen on top; after a successful login it finishes and returns
                // here.
                Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                startActivity(intent);
                break;
            case SHOW_HELP:
                Intent i = new Intent(getBaseContext(), MyAppActivity.class);
                startActivity(i);
                break;
            case SHOW_SHARE:
                Utils.openAppShare(this);
                break;
            case SHOW_FEEDBACK:
                UMFeedbackService.openUmengFeedbackSDK(MainTabActivity.this);
                break;
            case SHOW_SUPPORT:
                Utils.openAppInMarket(this.getPackageName(), this);
                break;
            case SHOW_EXIT:
                // Closes only this activity; unlike BaseActivity's exit path, it doesn't end the
                // process.
                this.finish();
                break;
        }
        // Returns true for any item, including ids with no case.
        return true;
    }
}
