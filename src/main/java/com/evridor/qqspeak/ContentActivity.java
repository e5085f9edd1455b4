/*
 * Shows one random line from a category's text asset and lets the user copy it, draw another or
 * choose it. The launching intent's type extra, 0 to 5, picks both the title and the asset file.
 * setupView reads the asset once into list, and showContent draws from that list on each Next
 * press. Choosing a line stores it in MainTabActivity.global_SpeakContent and closes the screen.
 */
package com.evridor.qqspeak;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

public class ContentActivity extends Activity implements View.OnClickListener{

    private Button btn_back,btn_copy,btn_next,btn_selected;
    private TextView tv_content,tv_cata_title;
    /**
     * Lines of the chosen asset, without separator lines; stays null when no type was passed.
     */
    ArrayList<String> list;

    private String currentCataName;
    /**
     * Called when the activity is first created.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.content);
        setupView();
    }

    private void setupView(){
        btn_back = (Button)findViewById(R.id.btn_back);
        btn_copy = (Button)findViewById(R.id.btn_copy);
        btn_selected = (Button)findViewById(R.id.btn_selected);
        btn_next = (Button)findViewById(R.id.btn_next);

        btn_back.setOnClickListener(this);
        btn_copy.setOnClickListener(this);
        btn_selected.setOnClickListener(this);
        btn_next.setOnClickListener(this);

        tv_content = (TextView)findViewById(R.id.tv_content);
        tv_cata_title = (TextView)findViewById(R.id.tv_cata_title);

        // If the type extra is missing or -1, nothing is loaded, list stays null and showContent
        // returns without changing the text.
        int type = getIntent().getIntExtra("type",-1);
        if(type != -1){
            switch (type){
                case 0:
                    tv_cata_title.setText("爱情");
                    currentCataName = "signs_aiqing.txt";
                    break;
                case 1:
                    tv_cata_title.setText("个性");
                    currentCataName = "signs_gexing.txt";
                    break;
                case 2:
                    tv_cata_title.setText("情感");
                    currentCataName = "signs_qinggan.txt";
                    break;
                case 3:
                    tv_cata_title.setText("节日");
                    currentCataName = "signs_jieri.txt";
                    break;
                case 4:
                    tv_cata_title.setText("哲理");
                    currentCataName = "signs_zheli.txt";
                    break;
                case 5:
                    tv_cata_title.setText("其他");
                    currentCataName = "signs_qita.txt";
                    break;
            }
            //Initialization
            list = new ArrayList<String>();
            try (InputStream is = getAssets().open(currentCataName)) {
                // Assets are decoded as GBK; reading them with another charset would garble the
                // Chinese text.
                BufferedReader br = new BufferedReader(new InputStreamReader(is,"GBK"));
                String temp_str;
                while ((temp_str = br.readLine()) != null) {
                    // Any line containing four equals signs is a separator and is dropped. Blank
                    // lines are kept, so an empty entry can be drawn.
                    if (!temp_str.contains("====")) {
                        list.add(temp_str);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // On a read error the method returns before showContent, so the text view keeps
                // what the layout set.
                return;
            }

        }
        showContent();
    }

    /**
     * Picks uniformly with a fresh Random. With 3 lines, nextInt(3) yields 0, 1 or 2, so the same
     * line can come up twice in a row.
     */
    private void showContent(){

        if (list == null || list.isEmpty()) {
            return;
        }
        Random r = new Random();
        int randomPosition = r.nextInt(list.size());

        tv_content.setText(list.get(randomPosition));
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);          //统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_copy:
                ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the text currently shown, which is the last line drawn.
                cm.setText(tv_content.getText().toString());
                Toast.makeText(ContentActivity.this,"复制成功!",Toast.LENGTH_SHORT).show();
                break;
            case R.id.btn_selected:
                // Passes the line back through a static field, not a result intent, so it stays
                // set until other code overwrites it.
                MainTabActivity.global_SpeakContent = tv_content.getText().toString();
                finish();
                break;
            case R.id.btn_next:
                showContent();
                break;
            default:break;
        }
    }
}
