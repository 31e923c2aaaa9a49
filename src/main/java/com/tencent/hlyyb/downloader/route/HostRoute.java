/*
 * Keeps the known IPs for one domain, grouped by source: five lazily created lists (app-input,
 * HTTP-header, socket, HTTPS-socket and source app-input IPs) plus a single jump address and a
 * single source jump address. RouteManager creates one per domain and shares its sequence counter,
 * so every new Address gets a distinct number. addIp and the jump setters fill it, pickFirst and
 * nextAfter walk it, and toString flattens it for RouteManager.serialize.
 */
package com.tencent.hlyyb.downloader.route;

import android.text.TextUtils;

import com.tencent.hlyyb.common.TextCodec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// aggregates different kinds of addresses for each domain
final class HostRoute {
   private List appInputIps;    // CDN IPs supplied by the app
   /**
    * Set by RouteManager.markBad and read by needsResolve; nothing here clears it.
    */
   boolean bad;
   private String domain;
   /**
    * Package-visible so RouteManager.needsResolve can check whether any header IPs exist.
    */
   List httpHeaderIps;        // CDN IPs obtained through HTTP header
   private Address jumpAddress;
   private RouteManager owner;   // the RouteManager holding this HostRoute
   private List socketIps;    // CDN IPs obtained through socket
   private List srcAppInputIps;
   private List httpsSocketIps;
   private Address srcJumpAddress;

   public HostRoute(RouteManager owner, String domain) {
      this.owner = owner;
      this.bad = false;
      this.domain = domain;
   }

   /**
    * Writes each non-null address followed by a comma while holding the list's lock; a null or
    * empty list adds nothing.
    */
   private static void appendAll(StringBuilder str, List addresses) {
      if(addresses != null) {
         synchronized (addresses) {
            if(str != null && addresses != null) {
               int size = addresses.size();
               if(size > 0) {
                  Iterator pos = addresses.iterator();

                  while(pos.hasNext()) {
                     Address address = (Address)pos.next();
                     if(address != null) {
                        str.append(address).append(",");
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Only the five list-backed types map to a list. The jumped, domain and outer types give null,
    * and so does a list that has not been created yet.
    */
   private List listFor(AddressType type) {
      Object list = null;

      if(type == AddressType.Type_CDN_Ip_App_Input) {
         list = this.appInputIps;
      } else if(type == AddressType.Type_CDN_Ip_Http_Header) {
         list = this.httpHeaderIps;
      } else if(type == AddressType.Type_CDN_Ip_Socket_Schedule) {
         list = this.socketIps;
      } else if(type == AddressType.Type_CDN_Ip_Socket_Schedule_Https) {
         list = this.httpsSocketIps;
      } else if(type == AddressType.Type_Src_Ip_App_Input) {
         list = this.srcAppInputIps;
      }

      return (List)list;
   }

   /**
    * Finds addressFrom by identity in its type's list and returns the following element. Returns
    * null when addressFrom is the last element, is not in the list, or has a type with no list.
    */
   public final synchronized Address nextAfter(Address addressFrom) {
      Address addr = null;

      if(addressFrom != null) {
         List list = this.listFor(addressFrom.type);
         if(list != null) {
            for(int i = 0; i < list.size(); ++i) {
               Address addressFetched = (Address)list.get(i);
               if(addressFrom == addressFetched) {
                  if(i == list.size() - 1) {
                     ;
                  } else {
                     addr = (Address)list.get(i + 1);
                  }
               }
            }
         }
      }

      return addr;
   }

   /**
    * Jumped types return their single address, and list-backed types return the first element. A
    * list exists only once addIp has stored an address in it, so it is never empty here. Other
    * types give null.
    */
   public final synchronized Address pickFirst(AddressType addrTypeGiven) {
      Address addr = null;

      if(addrTypeGiven == AddressType.Type_CDN_Ip_Jumped) {
         addr = this.jumpAddress;
      } else if(addrTypeGiven == AddressType.Type_Src_Ip_Jumped) {
         addr = this.srcJumpAddress;
      } else {
         if(Address.isSpecialIpType(addrTypeGiven)) {
            List list = this.listFor(addrTypeGiven);
            if(list != null) {
               addr = (Address)list.get(0);
            }
         }
      }
      return addr;
   }

   public final synchronized void setJumpIp(String ip) {
      if(!TextUtils.isEmpty(ip)) {
         if(this.jumpAddress == null) {
            this.jumpAddress = new Address(ip, AddressType.Type_CDN_Ip_Jumped);
            // The sequence number is drawn only once. Later calls change the address text of this
            // same object, so an Address already handed out now carries the new IP.
            this.jumpAddress.setSequenceNo(this.owner.sequence.getAndIncrement());
         } else {
            this.jumpAddress.address = ip;
         }
      }

   }

   public final synchronized void addIp(String ip, AddressType type) {
      if(!TextUtils.isEmpty(ip)) {
         Object ipList = null;
         if(type == AddressType.Type_CDN_Ip_App_Input) {
            if(this.appInputIps == null) {
               this.appInputIps = new ArrayList();
            }

            ipList = this.appInputIps;
         } else if(type == AddressType.Type_CDN_Ip_Http_Header) {
            if(this.httpHeaderIps == null) {
               this.httpHeaderIps = new ArrayList();
            }

            ipList = this.httpHeaderIps;
         } else if(type == AddressType.Type_CDN_Ip_Socket_Schedule) {
            if(this.socketIps == null) {
               this.socketIps = new ArrayList();
            }

            ipList = this.socketIps;
         } else if(type == AddressType.Type_CDN_Ip_Socket_Schedule_Https) {
            if(this.httpsSocketIps == null) {
               this.httpsSocketIps = new ArrayList();
            }

            ipList = this.httpsSocketIps;
         } else {
            // Outer, domain and jumped types have no list here and are ignored.
            if(type != AddressType.Type_Src_Ip_App_Input) {
               return;
            }

            if(this.srcAppInputIps == null) {
               this.srcAppInputIps = new ArrayList();
            }

            ipList = this.srcAppInputIps;
         }

         // skip the address if already exists
         Iterator ipIter = ((List)ipList).iterator();
         // Stops at the first case-insensitive match without adding. A new Address with the next
         // sequence number is appended only when no entry matches, so each list keeps insertion
         // order and holds no duplicates.
         while(true) {
            if(ipIter.hasNext()) {
               if(!ip.equalsIgnoreCase(((Address)ipIter.next()).address)) {
                  continue;
               }
            } else {
               Address newAddress = new Address(ip, type);
               newAddress.setSequenceNo(this.owner.sequence.getAndIncrement());
               ((List)ipList).add(newAddress);
            }

            return;
         }
      }

   }

   public final synchronized void setSrcJumpIp(String ip) {
      if(!TextUtils.isEmpty(ip)) {
         if(this.srcJumpAddress == null) {
            this.srcJumpAddress = new Address(ip, AddressType.Type_Src_Ip_Jumped);
            // As with setJumpIp, the number is taken only once.
            this.srcJumpAddress.setSequenceNo(this.owner.sequence.getAndIncrement());
         } else {
            this.srcJumpAddress.address = ip;
         }
      }

   }

   @Override
   public final String toString() {
      // Output is the encoded domain, then each of these followed by a comma: app-input, header,
      // socket and HTTPS-socket IPs, the jump address, source app-input IPs and the source jump
      // address.
      StringBuilder addressInfo = new StringBuilder();
      addressInfo.append(TextCodec.encode(this.domain));
      addressInfo.append(",");
      appendAll(addressInfo, this.appInputIps);
      appendAll(addressInfo, this.httpHeaderIps);
      appendAll(addressInfo, this.socketIps);
      appendAll(addressInfo, this.httpsSocketIps);
      if(this.jumpAddress != null) {
         addressInfo.append(this.jumpAddress).append(",");
      }

      appendAll(addressInfo, this.srcAppInputIps);
      if(this.srcJumpAddress != null) {
         addressInfo.append(this.srcJumpAddress).append(",");
      }

      // Drops the final comma. The domain is always followed by one, so a route with no IPs yields
      // just the encoded domain.
      addressInfo.deleteCharAt(addressInfo.length() - 1);
      return addressInfo.toString();
   }
}
