/*
 * Describes one download endpoint, a domain or IP tagged with an AddressType and a sequence
 * number, and supplies the static rules for walking between types. nextType cycles through one of
 * two fixed orders, isIpType and isSpecialIpType classify types, and toString produces the
 * "sequence:ordinal:address" form used in serialized routes.
 */
package com.tencent.hlyyb.downloader.route;

import com.tencent.hlyyb.common.TextCodec;

// may be a domain or an IP
public final class Address {
   public String address;
   public AddressType type;
   /**
    * Set by HostRoute and RouteManager from a shared counter, so it orders addresses by creation.
    */
   public int sequenceNo = 0;

   /**
    * Both orders hold nine types, and Type_Outer is in neither.
    */
   private static AddressType[] forwardOrder = {
         AddressType.Type_CDN_Ip_App_Input,
         AddressType.Type_CDN_Domain,
         AddressType.Type_CDN_Ip_Socket_Schedule,
         AddressType.Type_CDN_Ip_Http_Header,
         AddressType.Type_CDN_Ip_Socket_Schedule_Https,
         AddressType.Type_CDN_Ip_Jumped,
         AddressType.Type_Src_Ip_App_Input,
         AddressType.Type_Src_Ip_Jumped,
         AddressType.Type_Src_Domain};
   private static AddressType[] backwardOrder = {
         AddressType.Type_CDN_Ip_Socket_Schedule,
         AddressType.Type_CDN_Ip_App_Input,
         AddressType.Type_CDN_Ip_Http_Header,
         AddressType.Type_CDN_Ip_Jumped,
         AddressType.Type_CDN_Ip_Socket_Schedule_Https,
         AddressType.Type_CDN_Domain,
         AddressType.Type_Src_Ip_App_Input,
         AddressType.Type_Src_Ip_Jumped,
         AddressType.Type_Src_Domain};

   public Address(String address, AddressType type) {
      this.address = address;
      this.type = type;
      if(type == AddressType.Type_CDN_Ip_Http_Header) {
         ;   // do nothing
      } else if(type == AddressType.Type_CDN_Ip_Socket_Schedule) {
         ;   // do nothing
      } else if(type == AddressType.Type_CDN_Ip_Socket_Schedule_Https) {
         ;   // do nothing
      }
   }
   
   /**
    * Returns the type after currentType in the chosen order, and returns the first entry when
    * currentType is last, null or absent. Forward from Type_CDN_Domain gives
    * Type_CDN_Ip_Socket_Schedule, forward from Type_Src_Domain wraps to Type_CDN_Ip_App_Input, and
    * Type_Outer gives the first entry.
    */
   public static AddressType nextType(AddressType currentType, boolean isForward) {
      AddressType[] priorityLevels;
      if(isForward) {
         priorityLevels = forwardOrder;
      } else {
         priorityLevels = backwardOrder;
      }

      AddressType nextType = priorityLevels[0];
      int i;
      if(currentType != null) {
         for(i = 0; i < priorityLevels.length; ++i) {
            if(currentType == priorityLevels[i] && i != priorityLevels.length - 1) {
               nextType = priorityLevels[i + 1];
            }
         }
      }

      return nextType;
   }

   /**
    * True for the seven IP types, including both jumped types; false only for Type_Outer and the
    * two domain types.
    */
   public static boolean isIpType(AddressType type) {
      boolean result;
      if((type != AddressType.Type_CDN_Ip_App_Input) &&
       (type != AddressType.Type_CDN_Ip_Jumped) && 
       (type != AddressType.Type_CDN_Ip_Http_Header) &&
       (type != AddressType.Type_CDN_Ip_Socket_Schedule) && 
       (type != AddressType.Type_Src_Ip_App_Input) &&
       (type != AddressType.Type_Src_Ip_Jumped) &&
       (type != AddressType.Type_CDN_Ip_Socket_Schedule_Https)) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   /**
    * True for the five IP types that HostRoute keeps in lists; the two jumped types hold a single
    * address each and are excluded.
    */
   public static boolean isSpecialIpType(AddressType type) {
      boolean result;
      if((type != AddressType.Type_CDN_Ip_App_Input) &&
       (type != AddressType.Type_CDN_Ip_Http_Header) &&
       (type != AddressType.Type_CDN_Ip_Socket_Schedule) &&
       (type != AddressType.Type_Src_Ip_App_Input) &&
       (type != AddressType.Type_CDN_Ip_Socket_Schedule_Https)) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   public final void setSequenceNo(int sequenceNo) {
      this.sequenceNo = sequenceNo;
   }

   @Override
   public final String toString() {
      // Encoding is turned on for the same five types that isSpecialIpType accepts.
      boolean requiresUrlEncoding;
      if((this.type != AddressType.Type_CDN_Ip_Http_Header) && 
       (this.type != AddressType.Type_CDN_Ip_Socket_Schedule) && 
       (this.type != AddressType.Type_CDN_Ip_Socket_Schedule_Https) && 
       (this.type != AddressType.Type_CDN_Ip_App_Input) && 
       (this.type != AddressType.Type_Src_Ip_App_Input)) {
         requiresUrlEncoding = false;
      } else {
         requiresUrlEncoding = true;
      }

      // Sequence number 3 with Type_CDN_Ip_Socket_Schedule (ordinal 5) gives "3:5:" followed by
      // the encoded address.
      return this.sequenceNo + ":" + this.type.ordinal() + ":" + TextCodec.encodeAddress(this.address, requiresUrlEncoding);
   }
}
