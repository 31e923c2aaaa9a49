/*
 * Builds the grid array for CustomEmoticonPallete with a delete key in the last cell of each page.
 */
package org.selrivo.emo;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * 小表情面板：同CustomEmoticonPallete，每页最后一格是删除键（tag和图片名"emdt"）
 */
public class MyEmoticonPallete extends CustomEmoticonPallete {
    public MyEmoticonPallete(Context context, LinearLayout targetLayout, String[] strAry) {
        super(context, targetLayout, withDelete(strAry));
    }

    static String[] withDelete(String[] strAry) {
        // A page holds ROWS*COLS cells, one fewer for emoticons. If that were 21, 45 names would
        // need 3 pages (63 cells), with "emdt" at cells 20, 41 and 62, strAry[20] at cell 21 and
        // "" padding after the names.
        int n = ROWS * COLS - 1;
        String[] ary = new String[(strAry.length + n - 1) / n * ROWS * COLS];
        for (int i = 0; i < ary.length; i++) {
            int k = i / (n + 1) * n + i % (n + 1);
            ary[i] = i % (n + 1) == n ? "emdt" : k < strAry.length ? strAry[k] : "";
        }
        return ary;
    }
}
