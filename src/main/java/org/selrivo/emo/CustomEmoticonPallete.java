/*
 * Builds a paged emoticon picker inside a given LinearLayout. The drawable names passed to the
 * constructor are split into pages of ROWS×COLS cells. Each page is a vertical LinearLayout stored
 * in panAry and served to a ViewPager by the inline adapter, and a row of small circle views, one
 * per page, marks the current page. setPaneSize or setCellSize must come before initEmoticon,
 * because createViewItem reads m_cWidth and m_cHeight while building cells. pageNum and panAry are
 * never reset, so one initEmoticon call builds all pages.
 */
package org.selrivo.emo;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvorio.wsy.R;

import java.util.ArrayList;

public class CustomEmoticonPallete {
    Context m_context = null;
    LinearLayout m_oneLayout = null;
    LinearLayout[] m_cellBtn = null;
    LinearLayout m_targetLayout = null;

    float m_displayScale = 0f;
    /**
     * Cell size in pixels, used when neither setPaneSize nor setCellSize has been called.
     */
    int m_cWidth = 110;
    int m_cHeight = 110;


    //리스트가 들어갈 arraylist
    ArrayList<LinearLayout> panAry = new ArrayList<LinearLayout>();
    //몇번째 viewpager인지에 대한 변수
    int pageNum = 1;
    //이모티콘 수
    int emotNum = 0;
    /**
     * Drawable resource names, one per emoticon, looked up by name in createViewItem.
     */
    String emotAry[] = null;
    //viewpager adapter setting
    PagerAdapter pagerAdapter = new PagerAdapter() {
        //index 변수가 전달되는 page 변수과 일치하는지 확인하는 함수
        @Override
        public boolean isViewFromObject(View pager, Object obj) {
            // instantiateItem returns the page view itself as the key, so matching is by identity.
            return pager == obj;
        }

        @Override
        public int getCount() {
            return panAry.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view from the pager. The page stays in panAry, so instantiateItem
            // can add it again later.
            container.removeView(panAry.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            // PagerAdapter's default returns POSITION_UNCHANGED, so pages keep their positions
            // once the adapter is set.
            return super.getItemPosition(object);
        }

        public CharSequence getPageTitle(int position) {
            return "";
        }

        public Object instantiateItem(ViewGroup container, int position) {
            // The pager adds the prebuilt page to its container and uses that same view as the
            // item key.
            container.addView(panAry.get(position));
            return panAry.get(position);
        }
    };

    //횡스크롤, 페이지 바꾸는거
    ViewPager vp;
    //이모티콘 현재 페이지를 알리기 위한 원형
    LinearLayout m_circleLayout;
    /**
     * One indicator per page, with the same index as the page, so onPageSelected can select
     * circleAry.get(pos).
     */
    ArrayList<LinearLayout> circleAry;

    /**
     * Each page holds 2 rows of 4 cells, that is 8 emoticons.
     */
    static final int ROWS = 2;
    static final int COLS = 4;

    public CustomEmoticonPallete(Context context, LinearLayout targetLayout, String[] strAry) {
        m_context = context;
        m_targetLayout = targetLayout;

        m_displayScale = m_context.getResources().getDisplayMetrics().density;
        emotAry = strAry;
        // emotNum limits both the page loop in initEmoticon and the per-cell check in
        // createViewItem.
        emotNum = strAry.length;
        m_targetLayout.setOrientation(LinearLayout.VERTICAL);

        //뷰페이저설정 select emoticon viewpager이다.

        vp = new ViewPager(m_context);
        m_circleLayout = new LinearLayout(m_context);
        m_circleLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_circleLayout.setOrientation(LinearLayout.HORIZONTAL);
        //gravity 중앙으로 설정
        m_circleLayout.setGravity(Gravity.CENTER);
        circleAry = new ArrayList<LinearLayout>();
    }

    /**
     * Splits the pane into a COLS×ROWS grid, and subtracting 1 keeps the cell row narrower than
     * wPx: 441×221 px gives (440/4)×(220/2) = 110×110 cells. The pager itself takes the full
     * height hPx.
     */
    public void setPaneSize(int wPx, int hPx) {
        m_cWidth = (wPx - 1) / COLS;
        m_cHeight = (hPx - 1) / ROWS;

        ViewGroup.LayoutParams pp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, hPx);
        vp.setLayoutParams(pp);
    }

    /**
     * Sets the cell size directly and replaces any value from setPaneSize. The pager's layout
     * params are left as they are.
     */
    public void setCellSize(int allCellWidth, int allCellHeight) {
        m_cWidth = allCellWidth;
        m_cHeight = allCellHeight;
    }

    /**
     * Builds each page through setEmoticon, which uses the constructor's Context as the click
     * listener. That Context must implement View.OnClickListener, or the cast in setOnEvent
     * throws.
     */
    public void initEmoticon() {
        int emotIdx = 0;

        ViewGroup.LayoutParams pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams pp2 = new LinearLayout.LayoutParams(10, 10);
        pp2.setMargins(10, 10, 10, 10);

        // After each page, emotIdx becomes the number of cells built so far. With 10 emoticons,
        // page 1 sets it to 8 and page 2 to 16, so the loop stops after 2 pages. With zero
        // emoticons no page is built and circleAry.get(0) below throws IndexOutOfBoundsException.
        while (emotIdx < emotNum) {
            m_oneLayout = new LinearLayout(m_context);
            m_oneLayout.setLayoutParams(pp);
            m_oneLayout.setOrientation(LinearLayout.VERTICAL);
            setEmoticon();
            //전체 panAry에 layout을 넣는다.
            panAry.add(m_oneLayout);
            //현재 수만큼 계산하여 다음수를 구한다.
            emotIdx = ROWS * COLS * pageNum;

            pageNum++;

            //뷰페이저 아래 원들
            LinearLayout ll = new LinearLayout(m_context);
            ll.setLayoutParams(pp2);

            ll.setBackgroundResource(R.drawable.selector_emoticon_circle_btn);
            circleAry.add(ll);
            m_circleLayout.addView(ll);
        }

        m_targetLayout.addView(vp);
        m_targetLayout.addView(m_circleLayout);

        // The adapter is attached only after panAry is complete, so getCount gives the final page
        // count.
        vp.setAdapter(pagerAdapter);
        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int pos) {
                // Clears every indicator, then selects the one for the page now shown.
                for (LinearLayout ll : circleAry) ll.setSelected(false);

                circleAry.get(pos).setSelected(true);
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // The pager opens on page 0, so its indicator starts selected.
        circleAry.get(0).setSelected(true);
    }

    /**
     * Builds pages the same way as initEmoticon(), but wires the cells to the given listener
     * instead of the Context.
     */
    public void initEmoticon(View.OnClickListener onClickLtn) {
        int emotIdx = 0;

        ViewGroup.LayoutParams pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams pp2 = new LinearLayout.LayoutParams(10, 10);
        pp2.setMargins(10, 10, 10, 10);

        while (emotIdx < emotNum) {
            m_oneLayout = new LinearLayout(m_context);
            m_oneLayout.setLayoutParams(pp);
            m_oneLayout.setOrientation(LinearLayout.VERTICAL);
            createViewItem();

            //전체 panAry에 layout을 넣는다.
            panAry.add(m_oneLayout);
            // Must follow createViewItem, which replaces m_cellBtn with this page's cells.
            setOnEvent(onClickLtn);

            //현재 수만큼 계산하여 다음수를 구한다.
            emotIdx = ROWS * COLS * pageNum;
            pageNum++;

            //뷰페이저 아래 원들
            LinearLayout ll = new LinearLayout(m_context);
            ll.setLayoutParams(pp2);

            ll.setBackgroundResource(R.drawable.selector_emoticon_circle_btn);
            circleAry.add(ll);
            m_circleLayout.addView(ll);
        }

        m_targetLayout.addView(vp);
        m_targetLayout.addView(m_circleLayout);

        vp.setAdapter(pagerAdapter);
        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int pos) {
                for (LinearLayout ll : circleAry) ll.setSelected(false);

                circleAry.get(pos).setSelected(true);
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            public void onPageScrollStateChanged(int arg0) {
            }
        });

        circleAry.get(0).setSelected(true);
    }

    private void setEmoticon() {
        createViewItem();
        setOnEvent();
    }

    /**
     * Fills m_oneLayout with ROWS horizontal rows of COLS cells for page pageNum. Each cell is an
     * m_cWidth×m_cHeight LinearLayout holding an ImageView three fifths that size, for example
     * 66×66 in a 110×110 cell.
     */
    public void createViewItem() {
        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(m_cWidth * 3 / 5,
                m_cHeight * 3 / 5);
        param1.setMargins(10, 10, 10, 10);

        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(m_cWidth, m_cHeight);

        m_cellBtn = new LinearLayout[ROWS * COLS];

        for (int i = 0; i < ROWS; i++) {
            LinearLayout lv1 = new LinearLayout(m_context);

            for (int j = 0; j < COLS; j++) {
                int pos = i * COLS + j;
                String sss = "";
                //이미지 뷰를 만들기 위한 리니어레이아웃추가
                LinearLayout lv2 = new LinearLayout(m_context);
                ImageView tv = new ImageView(m_context);

                // Index into emotAry for this cell: on page 2, cell 3 is (2-1)*8+3 = 11. Cells at
                // or past emotNum get no image and keep an empty name.
                int num = (pageNum - 1) * ROWS * COLS + pos;
                if (num < emotNum) {
                    sss = emotAry[num];
                    // Looks the name up as a drawable in the app's own package. getIdentifier
                    // returns 0 when no such drawable exists.
                    int id = m_context.getResources().getIdentifier(sss, "drawable", m_context.getPackageName());
                    tv.setBackgroundResource(id);
                }

                tv.setLayoutParams(param1);
                // Lets the image show the cell's pressed and selected state.
                tv.setDuplicateParentStateEnabled(true);
                lv2.addView(tv);
                lv2.setLayoutParams(param3);

                // Only cells that received a name are centered and made clickable here.
                if (sss != "") {
                    lv2.setGravity(Gravity.CENTER);
                    lv2.setClickable(true);
                }

                // The tag holds the emoticon name, so a click listener can read which emoticon was
                // chosen. Blank cells hold an empty string.
                lv2.setTag("" + sss);
                m_cellBtn[pos] = lv2;
                lv1.addView(m_cellBtn[pos]);
            }

            lv1.setOrientation(LinearLayout.HORIZONTAL);
            lv1.setLayoutParams(param2);
            m_oneLayout.addView(lv1);
        }
    }

    /**
     * Casts the Context to a listener and sets it on all 8 cells of the current page, blank ones
     * included.
     */
    public void setOnEvent() {
        for (int i = 0; i < ROWS * COLS; i++) {
            m_cellBtn[i].setOnClickListener((View.OnClickListener) m_context);
        }
    }

    public void setOnEvent(View.OnClickListener onClickLtn) {
        for (int i = 0; i < ROWS * COLS; i++) {
            m_cellBtn[i].setOnClickListener(onClickLtn);
        }
    }
}
