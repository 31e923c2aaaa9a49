/*
 * Summarizes a run of downloads with a validity flag, start and end times and a count, and holds
 * up to 20 ReportDetail items that are serialized separately.
 */
package com.tencent.hlyyb.downloader.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Download statistics summary, with up to 20 attached details
public final class Report {
   public int count = 0;
   private List details = new ArrayList();   // Multiple download statistics
   public long endTime;
   public long startTime;

   public boolean valid;

   public final String serializeDetails() {
      StringBuilder details = new StringBuilder();
      
      ReportDetail detail;
      // Each detail is written by its toString and followed by ";", so an empty list yields "".
      for(Iterator pos = this.details.iterator(); pos.hasNext(); details.append(";")) {
         detail = (ReportDetail)pos.next();
         details.append(detail);
      }

      return details.toString();
   }

   public final void addDetail(ReportDetail detail) {
      if(this.details.size() < 20) {
         this.details.add(detail);
      }

   }   

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      // Valid writes 0 and invalid writes 1, and the summary always ends with ";", for example
      // "0,100,200,3;".
      builder.append((this.valid?0:1) + "").append(",");
      builder.append(this.startTime).append(",");
      builder.append(this.endTime).append(",");
      builder.append(this.count).append(";");
      return builder.toString();
   }
}
