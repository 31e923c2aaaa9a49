/*
 * Lists every address category; ordinals are written into serialized routes and reports, so
 * reordering the constants changes that output.
 */
package com.tencent.hlyyb.downloader.route;

// enum values represent different types of addresses
public enum AddressType {
   Type_Outer,
   Type_CDN_Domain,
   Type_CDN_Ip_App_Input,
   Type_CDN_Ip_Jumped,
   Type_CDN_Ip_Http_Header,
   Type_CDN_Ip_Socket_Schedule,
   Type_Src_Domain,
   Type_Src_Ip_App_Input,
   Type_Src_Ip_Jumped,
   Type_CDN_Ip_Socket_Schedule_Https;
   
   /**
    * Returns a copy of the constants; RouteManager reads only its length, 10.
    */
   public static AddressType[] copyValues() {
      return (AddressType[])values().clone();
   }
}
