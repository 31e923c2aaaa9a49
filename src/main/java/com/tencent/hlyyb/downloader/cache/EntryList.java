/*
 * Collects up to 20 Record entries under a lock on the list and joins their formatted text into
 * one string, with a semicolon after every entry.
 */
package com.tencent.hlyyb.downloader.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class EntryList {
   private List entries = new ArrayList();
   
   /**
    * Two entries give "a;b;", and an empty list gives "" with no separator.
    */
   public final String serialize() {
      synchronized (entries) {
         if (entries.size() == 0) {
            return "";
         } else {
            StringBuilder stringOfEntries = new StringBuilder();
            
            Record entry;
            for(Iterator entryIterator = entries.iterator(); entryIterator.hasNext(); stringOfEntries.append(";")) {
               entry = (Record) entryIterator.next();
               stringOfEntries.append(entry.format());
            }
            
            return stringOfEntries.toString();
         }
      }
   }
   
   public final void add(Record entry) {
      synchronized (entries) {
         // Entries past the twentieth are dropped without notice.
         if (entries.size() < 20) {
            entries.add(entry);
         }
      }
   }
}
