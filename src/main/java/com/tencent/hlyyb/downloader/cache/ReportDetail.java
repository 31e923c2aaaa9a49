/*
 * Records the outcome of one download attempt against one Address and flattens it into a single
 * comma-separated line. The Address supplies the priority (its sequence number) and the type index
 * (its enum ordinal), so the line ties back to the route that was tried. Callers fill the public
 * fields before toString is called.
 */
package com.tencent.hlyyb.downloader.cache;

import com.tencent.hlyyb.common.TextCodec;
import com.tencent.hlyyb.downloader.route.Address;

public final class ReportDetail {
   private int index;
   public String cdnHeaders = "";
   public String cdnIps = "";
   public String srcIps = "";
   public String host = "";
   public String ip = "";
   public String message = "";
   public String note = "";
   public String protocol = "";
   public String referer = "";
   public String tag = "";
   public String url = "";
   private int priority;
   /**
    * errorType, fileSize and status start at -1 and print as -1 until a caller assigns them.
    */
   public int errorType = -1;
   public long fileSize = -1L;
   public int status = -1;
   public boolean success;
   public long startTime;
   public long endTime;
   public int retryCount;
   private int typeIndex;
   public long totalBytes;

   /**
    * addr and its type must be non-null, since both are read here.
    */
   public ReportDetail(int index, Address addr) {
      this.index = index;
      this.priority = addr.sequenceNo;
      this.typeIndex = addr.type.ordinal();
   }

   @Override
   public final String toString() {
      // Free-text fields go through TextCodec.encode, and the IP lists are wrapped in brackets
      // before encoding; host, protocol, tag and note are written as they are.
      StringBuilder builder = new StringBuilder();
      builder.append(this.index);
      builder.append("," + this.priority);
      builder.append("," + this.typeIndex);
      builder.append("," + (this.success?1:0));
      builder.append("," + TextCodec.encode(this.url));
      builder.append("," + this.startTime);
      builder.append("," + this.endTime);
      builder.append("," + this.retryCount);
      builder.append("," + TextCodec.encode(this.ip));
      builder.append("," + this.host);
      builder.append("," + this.fileSize);
      builder.append("," + TextCodec.encode(this.referer));
      builder.append("," + this.protocol);
      builder.append("," + TextCodec.encode("[" + this.cdnIps + "]"));
      builder.append("," + TextCodec.encode(this.cdnHeaders));
      builder.append("," + TextCodec.encode("[" + this.srcIps + "]"));
      builder.append("," + this.status);
      builder.append("," + this.errorType);
      builder.append("," + TextCodec.encode(this.message));
      builder.append("," + this.totalBytes);
      builder.append("," + this.tag);
      builder.append("," + this.note);
      return builder.toString();
   }
}
