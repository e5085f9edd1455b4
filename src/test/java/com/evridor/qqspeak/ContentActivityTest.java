/*
 * Robolectric tests for the catalog screen, started with an Intent whose "type" extra picks a
 * catalog. They check that each type shows its title and a line from its GBK asset. They also
 * check that next changes the line, copy puts it on the clipboard with a tip, select hands it to
 * MainTabActivity.global_SpeakContent and finishes, and no type leaves both fields empty.
 */
package com.evridor.qqspeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {
    /**
     * Index-aligned with ASSETS and with SpeakActivity's CATALOGS: entry i is the title expected
     * for type i.
     */
    private static final String[] TITLES = {"爱情", "个性", "情感", "节日", "哲理", "其他"};
    /**
     * File stems for the asset name the first test builds; type 2, for example, maps to
     * signs_qinggan.txt.
     */
    private static final String[] ASSETS = {"aiqing", "gexing", "qinggan", "jieri", "zheli", "qita"};

    private static ContentActivity open(Intent intent) {
        return Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
    }

    private static String text(ContentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> lines(Context context, String asset) throws Exception {
        List<String> lines = new ArrayList<String>();
        // The assets are read as GBK; with another charset even a correct line would fail the
        // contains check.
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(asset), "GBK"));
        for (String line; (line = reader.readLine()) != null; ) {
            lines.add(line);
        }
        return lines;
    }

    @Test
    public void eachCategoryShowsItsTitleAndALineOfItsAsset() throws Exception {
        for (int type = 0; type < TITLES.length; type++) {
            ContentActivity content = open(new Intent().putExtra("type", type));
            assertEquals(TITLES[type], text(content, R.id.tv_cata_title));
            List<String> lines = lines(content, "signs_" + ASSETS[type] + ".txt");
            assertTrue(lines.contains(text(content, R.id.tv_content)));
            // Besides coming from the file, the shown line must never contain a ==== separator.
            assertTrue(!text(content, R.id.tv_content).contains("===="));
        }
    }

    @Test
    public void nextCopyAndSelect() {
        ContentActivity content = open(new Intent().putExtra("type", 4));
        String first = text(content, R.id.tv_content);
        // Next may draw the same line again, so up to 50 clicks are tried before a change is
        // required.
        for (int i = 0; i < 50 && first.equals(text(content, R.id.tv_content)); i++) {
            content.findViewById(R.id.btn_next).performClick();
        }
        assertNotEquals(first, text(content, R.id.tv_content));

        content.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) content.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(content, R.id.tv_content), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功!", ShadowToast.getTextOfLatestToast());

        content.findViewById(R.id.btn_selected).performClick();
        assertEquals(text(content, R.id.tv_content), MainTabActivity.global_SpeakContent);
        assertTrue(content.isFinishing());
        // The static is reset so later tests, and SpeakActivity's onResume, don't pick up leftover
        // text.
        MainTabActivity.global_SpeakContent = "";
    }

    @Test
    public void noTypeShowsNothing() {
        ContentActivity content = open(new Intent());
        // Without a type extra, title and content both stay empty instead of falling back to a
        // catalog.
        assertEquals("", text(content, R.id.tv_cata_title));
        assertEquals("", text(content, R.id.tv_content));
    }
}
