/*
 * Displays the signed-in user's name, portrait and QR code images, all read from the shared
 * myglobal.user. onCreate inflates the layout, runs initView to find the views and size both QR
 * images, and only then runs initData to fill them, since initData uses the fields initView
 * assigns. The first QR image and its llWeixin block appear only when the user's weixin value
 * passes MyUtil.isValid. The second QR image is always requested from the server. The back button
 * finishes the activity.
 */
package com.elvorio.wsy;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.selrivo.MyUtil;
import org.selrivo.imageview.round.RoundedImageView;
import org.selrivo.net.NetConfiguration;

public class myQRActivity extends MyBaseActivity {
    TextView tvName;
    RoundedImageView iv_photo;
    ImageView ivQR1,ivQR2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_qr);

        initView();

        initData();
    }

    void initView(){
        ((TextView) findViewById(R.id.tvTitle)).setText("我的二维码");
        ((RelativeLayout) findViewById(R.id.btnBack)).setOnClickListener(this);

        iv_photo = (RoundedImageView)findViewById(R.id.iv_photo);
        tvName = (TextView)findViewById(R.id.tvName);
        ivQR1 = (ImageView)findViewById(R.id.ivQR1);
        ivQR2 = (ImageView)findViewById(R.id.ivQR2);

        // two square QR codes side by side, sharing the screen width minus margins
        int w = (myglobal.SCR_WIDTH-MyUtil.convertDipToPixels(mContext,40))/2;
        // For example, with SCR_WIDTH 1080 and 40dp converting to 120px, w is (1080 - 120) / 2 =
        // 480px per side. The cast assumes each image's parent is a LinearLayout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)ivQR1.getLayoutParams();
        // When the params are null, sizing is skipped and the image keeps its layout-defined size.
        if (lp!=null){
            lp.width = w;
            lp.height = w;
            ivQR1.setLayoutParams(lp);
        }
        lp = (LinearLayout.LayoutParams)ivQR2.getLayoutParams();
        if (lp!=null){
            lp.width = w;
            lp.height = w;
            ivQR2.setLayoutParams(lp);
        }
        // This is the same isValid check initData makes before loading ivQR1, so the block is
        // hidden whenever no image will be loaded into it.
        if (MyUtil.isValid(myglobal.user.getWeixin())){
            findViewById(R.id.llWeixin).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.llWeixin).setVisibility(View.GONE);
        }
    }

    void initData(){
        tvName.setText(myglobal.user.getUserName());
        showImageByLoader(NetConfiguration.getPortraitURL(myglobal.user.getUserIdx(),0,true,(int)getResources().getDimension(R.dimen.potraitSize),
                (int)getResources().getDimension(R.dimen.potraitSize)),iv_photo,optionsPortrait,0);
        if (MyUtil.isValid(myglobal.user.getWeixin())){
            showImageByLoader(myglobal.user.getWeixinQR(),ivQR1,optionsBanner,1);
        }
        // Built from server_api_url and the user index alone, so this code is requested even when
        // the user has no weixin value.
        showImageByLoader(NetConfiguration.server_api_url + "checkQRCodeUrl?"+
                "platformId=41&kind=0&idx="+myglobal.user.getUserIdx(),ivQR2,optionsBanner,1);
    }

    @Override
    public void onClick(View v) {
        // The back button is the only case, so the missing break has no effect.
        switch (v.getId()){
            case R.id.btnBack:
                finish();
        }
    }
}
