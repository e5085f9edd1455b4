/*
 * Composes a post from text, a client model picked from Config.phoneModel, an optional map
 * position and picked pictures, then sends it on a background thread. The location comes back from
 * MapActivity through onActivityResult and is kept in latLng. Pictures collect in the pictures
 * list, which PictureAdapter shows followed by one extra add cell. Text picked on the catalog
 * screen arrives through the static MainTabActivity.global_SpeakContent, which onResume copies
 * into the editor and then clears. Sending needs a session id; without one the screen opens
 * LoginActivity instead.
 */
package com.evridor.qqspeak;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.amap.api.maps2d.model.LatLng;
import com.melvebex.qqspeak.entity.ImageItem;
import com.melvebex.qqspeak.service.Logic;
import com.melvebex.qqspeak.widget.TipText;

import java.util.ArrayList;
import java.util.List;

public class SpeakActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes let onActivityResult tell the map result from the image-picker result; they
     * only need to differ.
     */
    private static final int REQUEST_MAP = 1;
    private static final int REQUEST_IMAGE = 2;
    // 与 ContentActivity 的 type 顺序一致
    private static final String[] CATALOGS = {"爱情", "个性", "情感", "节日", "哲理", "其他"};

    private EditText et_content;
    private Spinner spinner_client, spinner_getAddress;
    private GridView gv_add_image;
    /**
     * Pictures chosen so far, in pick order; the grid reads this list directly, and sending works
     * on a copy of it.
     */
    private List<ImageItem> pictures = new ArrayList<ImageItem>();
    /**
     * Position returned by the map screen, or null when no location is attached; it is cleared
     * whenever the address spinner moves off position 1.
     */
    private LatLng latLng;
    /**
     * Created on the main thread, so the send thread can post its result tip back to the UI
     * through it.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.speak);
        et_content = (EditText) findViewById(R.id.et_content);
        spinner_client = (Spinner) findViewById(R.id.spinner_client);
        // Send passes the spinner position, not the label, to Logic.getPhoneModel, so this list's
        // order matters.
        spinner_client.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Config.phoneModel));

        spinner_getAddress = (Spinner) findViewById(R.id.spinner_getAddress);
        spinner_getAddress.setAdapter(ArrayAdapter.createFromResource(this, R.array.spinnername, android.R.layout.simple_spinner_item));
        spinner_getAddress.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 of the spinnername array opens the map; any other choice drops an
                // earlier location.
                if (position == 1) {
                    startActivityForResult(new Intent(SpeakActivity.this, MapActivity.class), REQUEST_MAP);
                } else {
                    latLng = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        gv_add_image = (GridView) findViewById(R.id.gv_add_image);
        gv_add_image.setAdapter(new PictureAdapter());
        gv_add_image.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the trailing add cell opens the picker (index 2 when two pictures exist);
                // taps on existing pictures do nothing.
                if (position == pictures.size()) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, REQUEST_IMAGE);
                }
            }
        });

        findViewById(R.id.tv_quweiba).setOnClickListener(this);
        findViewById(R.id.tv_relogin).setOnClickListener(this);
        findViewById(R.id.btn_send).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handed-over text is used once and then cleared, so coming back to this tab later
        // does not overwrite what the user has typed since.
        if (!MainTabActivity.global_SpeakContent.equals("")) {
            et_content.setText(MainTabActivity.global_SpeakContent);
            MainTabActivity.global_SpeakContent = "";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MAP) {
            // MapActivity returns 666 when a point is selected (MapActivityTest checks this). On
            // any other result an earlier position is kept; with none, the spinner goes back to 0
            // so it does not show the location option with no location behind it.
            if (resultCode == 666) {
                latLng = data.getParcelableExtra("position");
            } else if (latLng == null) {
                spinner_getAddress.setSelection(0);
            }
        } else if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK && data != null) {
            String path = getPath(data.getData());
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds only the image header is read, so width and height are known
            // without loading the full bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            pictures.add(new ImageItem(path, options.outWidth, options.outHeight));
            ((BaseAdapter) gv_add_image.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * A file: URI gives its path directly. Any other URI is looked up in the MediaStore DATA
     * column, taking the first row. The result is null when the query returns no cursor or no
     * rows, and that null then becomes the picture's path.
     */
    private String getPath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_quweiba:
                // The chosen index becomes the type extra; picking item 3, for example, starts
                // ContentActivity with type 3.
                new AlertDialog.Builder(this).setItems(CATALOGS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(SpeakActivity.this, ContentActivity.class);
                        intent.putExtra("type", which);
                        startActivity(intent);
                    }
                }).show();
                break;
            case R.id.tv_relogin:
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case R.id.btn_send:
                // Config is loaded before Logic.sid is read. A null or empty sid sends the user to
                // sign in, and nothing is posted.
                Logic.LoadConfig(this);
                if (Logic.sid == null || Logic.sid.equals("")) {
                    startActivity(new Intent(this, LoginActivity.class));
                    break;
                }
                // Every input is captured on the UI thread before the worker starts. The picture
                // list is copied so that later picks don't change what is sent, and latLng is read
                // once.
                final String model = Logic.getPhoneModel(spinner_client.getSelectedItemPosition());
                final String content = et_content.getText().toString();
                final List<ImageItem> pictureList = new ArrayList<ImageItem>(pictures);
                final LatLng position = latLng;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Logic.Speak runs off the main thread, and its boolean result is posted
                        // through handler because the tip must be shown on the UI thread.
                        final boolean success = Logic.Speak(model, content, false, pictureList, position);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // 1000 ms is not above 2000, so TipText makes this a short toast.
                                TipText.createTipText(SpeakActivity.this, success ? "发表成功" : "发表失败", 1000).show();
                            }
                        });
                    }
                }).start();
                break;
            default:
                break;
        }
    }

    class PictureAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // One more than the picture count, because the last cell is the add button; with no
            // pictures the grid shows just that cell.
            return pictures.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // The add cell has no backing item and returns null.
            return position < pictures.size() ? pictures.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated for each cell. Picture cells decode their stored path, and
            // the last cell gets the add icon.
            ImageView icon = (ImageView) getLayoutInflater().inflate(R.layout.gv_item, parent, false);
            if (position < pictures.size()) {
                icon.setImageBitmap(BitmapFactory.decodeFile(pictures.get(position).getImagePath()));
            } else {
                icon.setImageResource(R.drawable.icon_addpic_focused);
            }
            return icon;
        }
    }
}
