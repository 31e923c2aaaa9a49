/*
 * Handles a tapped notification: it reads a NewsItem from the "item" extra and, based on its
 * pushType, opens MainActivity with extras saying what to show. When myglobal.mainActivity is
 * null, it instead clears myglobal.splash_force and starts splashActivity, without passing the
 * item. It always finishes itself, so it never stays on screen. A null item or any other pushType
 * just closes. moveToFront brings forward every running task whose base activity contains the
 * package name.
 */
package com.elvorio.wsy;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.elvorio.wsy.items.NewsItem;

import java.util.List;

public class notifyActionActivity extends MyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewsItem item = getIntent().getParcelableExtra("item");
        if (item!=null){
            // Types 100, 101, 105 and also 110 below all send the same extras: notify key 2,
            // towhere 1, and the item itself as sel_item.
            if (item.pushType==100 || item.pushType==101||item.pushType==105){
                // A non-null mainActivity is taken to mean the app is already running. On the
                // splash path only splash_force is set, and the item is not forwarded.
                if (myglobal.mainActivity!=null){
                    Intent it = new Intent(mContext, MainActivity.class);
                    it.putExtra("IT_KEY_SUCAIKU_NOTIFY", 2);
                    it.putExtra("towhere", 1);
                    it.putExtra("sel_item", item);
                    startActivity(it);
                }else{
                    Intent it = new Intent(this, splashActivity.class);
                    myglobal.splash_force = false;
                    startActivity(it);
                }
            }else if (item.pushType==102){
                if (myglobal.mainActivity!=null){
                    Intent it = new Intent(mContext, MainActivity.class);
                    it.putExtra("IT_KEY_SUCAIKU_NOTIFY", 2);
                    it.putExtra("towhere", 2);
                    startActivity(it);
                }else{
                    Intent it = new Intent(this, splashActivity.class);
                    myglobal.splash_force = false;
                    startActivity(it);
                }
            }else if (item.pushType==108){
                if (myglobal.mainActivity!=null){
                    Intent it = new Intent(mContext, MainActivity.class);
                    it.putExtra("IT_KEY_SUCAIKU_NOTIFY", 1);
                    startActivity(it);
                }else{
                    Intent it = new Intent(this, splashActivity.class);
                    myglobal.splash_force = false;
                    startActivity(it);
                }
            }else if (item.pushType==109){
                if (myglobal.mainActivity!=null){
                    Intent it = new Intent(mContext, MainActivity.class);
                    it.putExtra("IT_KEY_SUCAIKU_NOTIFY", 2);
                    it.putExtra("towhere", 3);
                    startActivity(it);
                }else{
                    Intent it = new Intent(this, splashActivity.class);
                    myglobal.splash_force = false;
                    startActivity(it);
                }
            }else if (item.pushType==110){
                if (myglobal.mainActivity!=null){
                    Intent it = new Intent(mContext, MainActivity.class);
                    it.putExtra("IT_KEY_SUCAIKU_NOTIFY", 2);
                    it.putExtra("towhere", 1);
                    it.putExtra("sel_item", item);
                    startActivity(it);
                }else{
                    Intent it = new Intent(this, splashActivity.class);
                    myglobal.splash_force = false;
                    startActivity(it);
                }
            }
        }
        // Reached on every path, including a null item or an unmatched pushType.
        finish();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void moveToFront() {
        // @TargetApi only silences lint, while this runtime check keeps the calls off older
        // devices.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE requests as many tasks as the system will report.
            List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

            for (int i = 0; i < recentTasks.size(); i++) {
                // Matching is a substring test on the base activity's short component string. Each
                // match is moved to the front in list order, so the last match ends up frontmost.
                if (recentTasks.get(i).baseActivity.toShortString().indexOf(mContext.getPackageName()) > -1) {
                    activityManager.moveTaskToFront(recentTasks.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
                }
            }
        }
    }
}
