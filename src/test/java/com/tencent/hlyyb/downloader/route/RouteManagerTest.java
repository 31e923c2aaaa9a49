/*
 * Exercises RouteManager's choice of address for one CDN host. pick() steps through a list of
 * same-type IPs. At the list's end, or when changeType is set, it moves on to another type, with
 * the host domain (cdnDomainAddress) as one of the stops. Also checks when the host still needs
 * resolving and the serialized form of all addresses.
 */
package com.tencent.hlyyb.downloader.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RouteManagerTest {
	private static final String HOST = "cdn.example.com";
	private final RouteManager routes = new RouteManager(HOST);

	/**
	 * Returns only the address string of the pick.
	 */
	private String pick(Address from, boolean forward, boolean changeType) {
		return routes.pick(HOST, from, forward, changeType).address;
	}

	@Test
	public void picksWithinAListThenMovesToTheNextTypeInEachDirection() {
		routes.addIp(HOST, "10.0.0.1", AddressType.Type_CDN_Ip_App_Input);
		routes.addIp(HOST, "10.0.0.2", AddressType.Type_CDN_Ip_App_Input);
		routes.addIp(HOST, "10.0.0.1", AddressType.Type_CDN_Ip_App_Input);
		routes.addIp(HOST, "10.0.1.1", AddressType.Type_CDN_Ip_Socket_Schedule);
		// With no current address, forward starts at the first app-input IP and backward starts at
		// the socket-schedule IP.
		Address first = routes.pick(HOST, null, true, false);
		Address socket = routes.pick(HOST, null, false, false);
		assertEquals("10.0.0.1", first.address);
		assertEquals("10.0.1.1", socket.address);
		assertEquals("10.0.0.2", pick(first, true, false));
		assertEquals(HOST, pick(routes.pick(HOST, first, true, false), true, false));
		// changeType skips the rest of the app-input list and goes on to the domain.
		assertEquals(HOST, pick(first, true, true));
		// From the domain, a forward step continues to the socket-schedule IP.
		assertEquals("10.0.1.1", pick(routes.cdnDomainAddress, true, false));
		assertEquals("10.0.0.1", pick(socket, false, false));
		assertEquals("10.0.0.1", pick(socket, true, false));
		// Once a jump IP is set, a forward step from the socket IP gives it instead. applyJump
		// swaps it in only for the domain address and returns an IP address as the same object.
		routes.setJumpIp(HOST, "10.0.9.9");
		assertEquals("10.0.9.9", pick(socket, true, false));
		assertEquals("10.0.9.9", routes.applyJump(HOST, routes.cdnDomainAddress).address);
		assertSame(first, routes.applyJump(HOST, first));
		routes.setSrcDomain("src.example.com");
		// After setSrcDomain, two type-changing forward steps from the socket IP end on the source
		// domain.
		assertEquals("src.example.com", pick(routes.pick(HOST, socket, true, true), true, true));
	}

	@Test
	public void resolvesUntilHeaderIpsArriveOrTheHostIsBad() {
		assertTrue(routes.needsResolve(HOST));
		assertFalse(routes.needsResolve(""));
		// An app-input IP leaves the host still needing resolution; only an HTTP-header IP ends
		// it.
		routes.addIp(HOST, "10.0.0.1", AddressType.Type_CDN_Ip_App_Input);
		assertTrue(routes.needsResolve(HOST));
		routes.addIp(HOST, "10.0.0.2", AddressType.Type_CDN_Ip_Http_Header);
		assertFalse(routes.needsResolve(HOST));
		// markBad stops resolution for a host even though it has no addresses.
		routes.markBad("other.example.com");
		assertFalse(routes.needsResolve("other.example.com"));
	}

	@Test
	public void serializesEveryAddressWithSeparatorsEscaped() {
		routes.setSrcDomain("src.example.com");
		routes.addIp(HOST, "fe80::1", AddressType.Type_CDN_Ip_App_Input);
		routes.setSrcJumpIp(HOST, "10.0.0.9");
		// Every record ends in ';', and the ':' characters of the IPv6 address are percent-encoded
		// as %3A so they can't be read as separators. The two domain records come first, then the
		// host name followed by its IPs.
		assertEquals("0,0:1:cdn.example.com;1,1:6:src.example.com;cdn.example.com,2:2:fe80%3A%3A1,3:8:10.0.0.9;", routes.serialize());
	}
}
