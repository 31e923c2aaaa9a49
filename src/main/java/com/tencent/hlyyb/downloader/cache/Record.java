/*
 * Holds one timestamped, coded entry and renders it as "time,code,data", with data passed through
 * TextCodec.encode once at construction.
 */
package com.tencent.hlyyb.downloader.cache;

import android.text.TextUtils;

import com.tencent.hlyyb.common.TextCodec;

public final class Record {
   private int code;
   private String data;
   private long time;

   public Record(long time, int code, String data) {
      this.time = time;
      this.code = code;
      // Null or empty data is kept as "", so Record(5, 2, null) formats as "5,2,".
      if(TextUtils.isEmpty(data)) {
         this.data = "";
      } else {
         this.data = TextCodec.encode(data);
      }

   }

   public final String format() {
      return this.time + "," + this.code + "," + this.data;
   }
}
