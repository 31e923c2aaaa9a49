/*
 * Holds a popup entry's title, icon resource id and tag, storing a null tag as empty.
 */
package org.selrivo.widget;

public class PopUpItem {

    public PopUpItem(String title,int icon,String tag) {
        this.title=title;
        this.drawbleId=icon;
        this.tag = tag==null?"":tag;
    }
    public String title = "";
    int drawbleId = 0;
    public String tag = "";
}
