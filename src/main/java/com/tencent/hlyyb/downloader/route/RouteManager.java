/*
 * Picks download addresses for a domain and keeps the state behind that choice: a CDN domain
 * address, an optional source domain address and one HostRoute per domain holding learned IPs.
 * Callers feed IPs in through addIp and the jump setters, then call pick with the last address
 * tried to step to the next candidate. A shared counter numbers every Address, and serialize
 * writes the whole state as one string.
 */
package com.tencent.hlyyb.downloader.route;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

// a RouteManager maintains a HostRoute for each domain, and returns
// a chosen address based on the given domain
public final class RouteManager {
   public Address cdnDomainAddress;
   private Map domains = new ConcurrentHashMap();
   private Address srcDomainAddress;
   /**
    * The constructor draws 0 for the CDN domain address, so addresses created later get 1, 2 and
    * so on.
    */
   AtomicInteger sequence = new AtomicInteger(0);

   public RouteManager(String domain) {
      this.cdnDomainAddress = new Address(domain, AddressType.Type_CDN_Domain);
      this.cdnDomainAddress.setSequenceNo(this.sequence.getAndIncrement());
   }

   // if HostRoute for a domain is null, create one
   private HostRoute getOrCreateHost(String domain) {
      Object host;
      if(TextUtils.isEmpty(domain)) {
         host = null;
      } else {
         // Locking the map makes get-then-put one step, so two threads asking for a new domain at
         // the same time share one HostRoute instead of each storing its own.
         Map lock = this.domains; // may multithread
         synchronized (lock) {
            host = (HostRoute)this.domains.get(domain);
            if(host == null) {
               host = new HostRoute(this, domain);
               this.domains.put(domain, host);
            }
         }
      }

      return (HostRoute)host;
   }

   // applying jump address to cdn domain address, or outer address
   public final Address applyJump(String domain, Address addressToBeJumped) {
      // Only domain or outer addresses are replaced, and only when the host has a jump IP;
      // anything else comes back unchanged.
      if(addressToBeJumped.type == AddressType.Type_CDN_Domain || addressToBeJumped.type == AddressType.Type_Outer) {
         HostRoute host = this.getOrCreateHost(domain);
         if(host != null) {
            Address jumped = host.pickFirst(AddressType.Type_CDN_Ip_Jumped);
            if(jumped != null) {
               addressToBeJumped = jumped;
            }
         }
      }

      return addressToBeJumped;
   }

   // picking an address
   public final Address pick(String domain, Address baseAddress, boolean forward, boolean changeType) {
      Address addrPicked = null;
      AddressType typeNext = null;

      if(baseAddress != null) {
         typeNext = baseAddress.type;
         // Unless a type change is requested, a list-backed base first steps to the next IP in the
         // same list; this reads the map without creating a host.
         if(!changeType && Address.isSpecialIpType(baseAddress.type)) {
            HostRoute host = (HostRoute)this.domains.get(domain);
            if(host != null) {
               addrPicked = host.nextAfter(baseAddress);
               if(addrPicked != null) {
                  return addrPicked;
               }
            }
         }
      }

      // Runs at most 10 steps, one per enum constant. Each nine-type order reaches Type_CDN_Domain
      // within nine steps, which picks cdnDomainAddress unless an IP or source domain was found
      // earlier. Example: with base null, forward and no app-input IPs, Type_CDN_Ip_App_Input
      // finds nothing, then Type_CDN_Domain returns cdnDomainAddress.
      int priority = AddressType.copyValues().length;
      while(addrPicked == null && priority > 0) {
         typeNext = Address.nextType(typeNext, forward);
         if(Address.isIpType(typeNext)) {
            HostRoute host = (HostRoute)this.domains.get(domain);
            if(host != null) {
               addrPicked = host.pickFirst(typeNext);
            }
         } else if(typeNext == AddressType.Type_Src_Domain) {
            // srcDomainAddress stays null until setSrcDomain is called, and in that case the loop
            // moves on.
            addrPicked = this.srcDomainAddress;
         } else {
            addrPicked = this.cdnDomainAddress;
         }

         --priority;
      }

      if(addrPicked == null) {
         addrPicked = this.cdnDomainAddress;
      }
      
      return addrPicked;
   }

   // serialization
   public final String serialize() {
      StringBuilder str = new StringBuilder();
      if(this.cdnDomainAddress != null) {
         // A CDN domain entry is prefixed 0 and a source domain entry 1, then every HostRoute
         // follows, each part ending with ";". Host order follows ConcurrentHashMap iteration and
         // is not fixed.
         str.append("0,").append(this.cdnDomainAddress).append(";");
      }

      if(this.srcDomainAddress != null) {
         str.append("1,").append(this.srcDomainAddress).append(";");
      }

      Iterator keyIterator = this.domains.keySet().iterator();

      while(keyIterator.hasNext()) {
         String key = (String)keyIterator.next();
         HostRoute host = (HostRoute)this.domains.get(key);
         if(host != null) {
            str.append(host).append(";");
         }
      }

      return str.toString();
   }
   
   public final void setJumpIp(String domain, String ip) {
      if(!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(ip)) {
         HostRoute host = this.getOrCreateHost(domain);
         if(host != null) {
            host.setJumpIp(ip);
         }
      }

   }
   
   public final void addIp(String domain, String ip, AddressType type) {
      if(!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(ip)) {
         HostRoute host = this.getOrCreateHost(domain);
         if(host != null) {
            host.addIp(ip, type);
         }
      }

   }

   /**
    * True when no HostRoute exists yet, or when it is not bad and holds no HTTP-header IPs. False
    * for an empty domain, a bad host, or a host with at least one header IP.
    */
   public final boolean needsResolve(String domain) {
      HostRoute host;
      boolean result = true;
      if(TextUtils.isEmpty(domain)) {
         result = false;
      } else {
         host = (HostRoute)this.domains.get(domain);
         if(host == null) {
            ;
         } else if(host.bad) {
            result = false;
         } else if(host.httpHeaderIps == null || host.httpHeaderIps.size() <= 0) {
            ;
         } else {
            result = false;
         }
      }

      return result;
   }

   public final void setSrcDomain(String domain) {
      if(!TextUtils.isEmpty(domain)) {
         // Each call replaces the source domain address and consumes a new sequence number.
         this.srcDomainAddress = new Address(domain, AddressType.Type_Src_Domain);
         this.srcDomainAddress.setSequenceNo(this.sequence.getAndIncrement());
      }

   }

   public final void setSrcJumpIp(String domain, String ip) {
      if(!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(ip)) {
         HostRoute host = this.getOrCreateHost(domain);
         if(host != null) {
            host.setSrcJumpIp(ip);
         }
      }

   }

   public final void markBad(String domain) {
      if(!TextUtils.isEmpty(domain)) {
         // Creates the HostRoute if needed, so the mark also applies to a domain not seen before.
         HostRoute host = this.getOrCreateHost(domain);
         if(host != null) {
            host.bad = true;
         }
      }

   }
}
