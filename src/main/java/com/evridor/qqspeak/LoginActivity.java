/*
 * Runs the sign-in screen, filling the account and password fields from saved preferences. On the
 * login button it calls Logic.Login on a new thread while a progress dialog shows. Logic reports
 * back through the LogicListener callbacks, which post messages to MyHandler so the UI work runs
 * on the main thread. A verification-code request opens an image dialog whose entry goes to
 * Logic.InputVerifyCode. Success saves the account, sets Logic.user and closes the screen; failure
 * dismisses the dialog and shows a hint.
 */
package com.evridor.qqspeak;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.melvebex.qqspeak.service.Logic;
import com.melvebex.qqspeak.service.LogicListener;
import com.melvebex.qqspeak.utils.Utils;
import com.melvebex.qqspeak.widget.TipText;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;

public class LoginActivity extends Activity implements LogicListener, View.OnClickListener {
    public static final String CONFIG_USER = "user";

    Button btn_login;
    EditText et_qq,et_pass;

    /**
     * Preference key for the password; its value is cleared on each successful login.
     */
    static final String CONFIG_PWD = "pwd";


    // 定义UI消息
    private static final int MSG_BEGIN_LOGIN = 12;
    private static final int MSG_CONTINUE_LOGIN = 11;
    private static final int MSG_INPUT_VERIFYCODE = 10;
    private static final int MSG_LOGIN_SUCESS = 13;
    private static final int MSG_LOGIN_FAILED = 14;
    private String mUser;
    private String mPwd;

    private Context mContext;
    private Logic logic;
    private AlertDialog dialog = null;
    private ProgressDialog progressDialog = null;

    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there whichever thread the callbacks come from.
     */
    private Handler myHandler = new MyHandler();

    class MyHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
                // Login is called on a fresh thread so the main thread stays free while it runs.
                // onClick sets mUser and mPwd before it sends this message.
                case MSG_BEGIN_LOGIN: {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            logic.Login(mUser,mPwd);
                        }
                    }).start();
                    break;
                }
                case MSG_INPUT_VERIFYCODE: {
                    // Loads the verification image from a fixed external-storage path; the dialog
                    // shows whatever file is there at this moment.
                    showCustomDialog("/mnt/sdcard/verify.gif");

                    break;
                }
                case MSG_LOGIN_SUCESS: {
                    // Saves the account as the field reads now, not the mUser value captured at
                    // click time.
                    Utils.writeXmlBykey(CONFIG_USER, et_qq.getText().toString(), LoginActivity.this);
                    // The password is not kept: an empty value clears one kept before.
                    Utils.writeXmlBykey(CONFIG_PWD, "", LoginActivity.this);

                    CancelProgressDialog();

                    Logic.user = et_qq.getText().toString();

                    TipText.createTipText(mContext, "登陆成功", 2000).show();
                    // Closes without starting another screen, returning to the activity that
                    // launched this one.
                    LoginActivity.this.finish();
                    break;
                }
                case MSG_LOGIN_FAILED:{
                    CancelProgressDialog();
                    TipText.createTipText(mContext, "登陆异常", 1000).show();
                    break;
                }
            }
        }
    }

    /**
     * Dismisses and drops the dialog only if it is showing. A second call, or a call when no login
     * is running, does nothing.
     */
    private void CancelProgressDialog() {
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);
        // Base context used for the TipText hints, including those shown from the handler.
        mContext = this.getBaseContext();
        logic = new Logic(this);
        setupView();

        //友盟统计
        MobclickAgent.updateOnlineConfig(this);
        MobclickAgent.onError(this);

        //in-app updates
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.update(this);

        // The rating prompt appears only when isAppMark is not set and the network is up. The
        // online parameter needSupport must also be set to a value other than empty or -1; a null
        // value skips the prompt.
        if(!Utils.readXmlBooleanByKey("isAppMark",this)){
            String needSupport = MobclickAgent.getConfigParams(this,"needSupport");
            if(Utils.isNetworkAvailable(this)){
                if(needSupport != null && !needSupport.equals("") && !needSupport.equals("-1")){
                    Utils.markDialog(this);
                }
            }

        }
    }

    private void setupView(){

        btn_login = (Button)findViewById(R.id.login_btn);
        et_qq = (EditText)findViewById(R.id.user);
        et_pass = (EditText)findViewById(R.id.pwd);
        btn_login.setOnClickListener(this);

        et_qq.setText(Utils.readXmlStringByKey(CONFIG_USER,this));
        // Fills the password field from the stored value, which the success path sets to empty.
        et_pass.setText(Utils.readXmlStringByKey(CONFIG_PWD,this));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    /**
     * Does nothing for a null path. The OK button rejects codes shorter than four characters with
     * a hint, and the dialog still closes. Otherwise the code goes to Logic on a new thread, and
     * the result comes back through the listener callbacks.
     */
    public void showCustomDialog(String imgPath) {

        if(imgPath != null){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View dialogView = LayoutInflater.from(this).inflate(R.layout.custom_dialog,null);
            ImageView img = (ImageView)dialogView.findViewById(R.id.image_verify);
            final EditText et_verify = (EditText)dialogView.findViewById(R.id.text_verify);
            Uri uri = Uri.fromFile(new File(imgPath));
            img.setImageURI(uri);
            builder.setView(dialogView);
            builder.setTitle("请输入验证码:");
            //监听下方button点击事件
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final String verify = et_verify.getText().toString();
                    if (verify.length() < 4) {
                        TipText.createTipText(mContext, "请输入正确的验证码", 1000).show();
                        return;
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            logic.InputVerifyCode(verify);
                        }
                    }).start();

                }
            });
            dialog = builder.create();
            dialog.show();
        }

    }

    @Override
    public void sendMsgSucess() {

    }

    @Override
    public void sendMsgFailed() {

    }

    @Override
    public void loginSucess(String sid) {
        // Also stores the session id under the sid key; the UI steps run later through the
        // handler.
        myHandler.sendEmptyMessage( MSG_LOGIN_SUCESS);
        Utils.writeXmlBykey("sid",sid,LoginActivity.this);
    }

    @Override
    public void loginSucess() {
        myHandler.sendEmptyMessage( MSG_LOGIN_SUCESS);
    }

    @Override
    public void inputVerifyCode() {
        myHandler.sendEmptyMessage(MSG_INPUT_VERIFYCODE);
    }

    @Override
    public void loginFailed() {
        myHandler.sendEmptyMessage(MSG_LOGIN_FAILED);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.login_btn:
                mUser = et_qq.getText().toString();
                mPwd = et_pass.getText().toString();
                // If either field is empty, a hint shows and nothing starts. No trimming is done,
                // so a single space counts as input.
                if(mUser.length() == 0 || mPwd.length() == 0){
                    TipText.createTipText(mContext,"您的账号或密码为空!",1000).show();
                }else {
                    // Posted with a 10 ms delay, so the progress dialog below is shown before the
                    // handler starts the login thread.
                    myHandler.sendEmptyMessageDelayed(MSG_BEGIN_LOGIN,10);
                    showLoginProgressDialog();
                }
                break;
            default:break;
        }
    }

    private void showLoginProgressDialog(){
        // Each call builds a new dialog and replaces the reference, so CancelProgressDialog can
        // dismiss only the latest one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("正在登陆,请稍后...");
        progressDialog.show();
    }
}
