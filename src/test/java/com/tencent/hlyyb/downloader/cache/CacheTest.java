/*
 * Checks the two report caches, EntryList and Report. Each is given 25 entries and keeps 20. Both
 * serialize to ';'-separated records of ','-separated fields, with text values URL-encoded so that
 * ',' and ';' inside a value survive splitting.
 */
package com.tencent.hlyyb.downloader.cache;

import static org.junit.Assert.assertEquals;

import com.tencent.hlyyb.downloader.route.Address;
import com.tencent.hlyyb.downloader.route.AddressType;

import org.junit.Test;

import java.net.URLDecoder;

// 上报缓存各保留 20 条,字段内容转义后仍能按 , ; 切分还原
public class CacheTest {
	@Test
	public void entryListKeepsTwentyRecordsThatSplitBack() throws Exception {
		EntryList list = new EntryList();
		assertEquals("", list.serialize());
		// Each record's text holds both separators, so a split can only come back right if the
		// encoding works.
		for (int i = 0; i < 25; i++) {
			list.add(new Record(i, 7, "a,b;c " + i));
		}
		String[] records = list.serialize().split(";");
		assertEquals(20, records.length);
		// Index 19 still holding record 19 shows the first 20 added are kept and the last five are
		// dropped.
		String[] last = records[19].split(",");
		assertEquals("19", last[0]);
		assertEquals("a,b;c 19", URLDecoder.decode(last[2], "UTF-8"));
	}

	@Test
	public void reportKeepsTwentyDetailsOfTwentyTwoFields() throws Exception {
		Report report = new Report();
		Address addr = new Address("10.0.0.1", AddressType.Type_CDN_Ip_Socket_Schedule);
		addr.setSequenceNo(4);
		for (int i = 0; i < 25; i++) {
			ReportDetail detail = new ReportDetail(i, addr);
			detail.url = "http://h/a?x=1,2;3";
			detail.success = true;
			report.addDetail(detail);
		}
		String[] details = report.serializeDetails().split(";");
		assertEquals(20, details.length);
		// Limit −1 keeps trailing empty fields, so all 22 are counted even when the last ones are
		// blank.
		String[] fields = details[0].split(",", -1);
		assertEquals(22, fields.length);
		// The first four fields come out as 0, 4, 5, 1. They lead with the detail's index 0 and
		// the address's sequence number 4.
		assertEquals("0,4,5,1", String.join(",", fields[0], fields[1], fields[2], fields[3]));
		assertEquals("http://h/a?x=1,2;3", URLDecoder.decode(fields[4], "UTF-8"));
		assertEquals("[]", URLDecoder.decode(fields[13], "UTF-8"));
	}
}
