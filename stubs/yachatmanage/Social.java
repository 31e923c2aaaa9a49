// 替身（replacement）的一部分：YAChatManage 的好友（申请、同意、备注、屏蔽、通讯录、举报）、群（好友群 chatType 1、团队群 chatType 0）与聊天消息接口。
package yachatmanage;

import static yachatmanage.ChatServer.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Social {
	final ChatServer s;
	final Map<Long, Map<Long, JSONObject>> requests = new LinkedHashMap<>(); // 被申请人 → (申请人 → {checkInfo, friendStatus})
	final Map<Long, JSONObject> groups = new LinkedHashMap<>(); // 内部字段 _members（List<Long>），_hide（从团队群列表删掉它的人）
	final List<JSONObject> msgs = new ArrayList<>(); // 内部字段 _hid：已删掉这条消息的人

	Social(ChatServer s) {
		this.s = s;
		s.api("requestAddMsgFriend", r -> {
			long me = r.uid(), f = r.l("friendIdx");
			JSONObject target = s.user(f);
			if (f == me || s.friends(me, f)) throw fail("-2", f == me ? "不能添加自己为好友" : "对方已是你的好友");
			if (target.getIntValue("isAddFriend") == 1) { // 对方允许任何人直接加为好友
				befriend(me, f);
				return ok("已添加为好友");
			}
			Map<Long, JSONObject> m = requests.computeIfAbsent(f, k -> new LinkedHashMap<>());
			m.remove(me);
			m.put(me, new JSONObject().fluentPut("checkInfo", r.s("checkInfo")).fluentPut("friendStatus", 0));
			return ok("好友申请已发送");
		});
		s.api("requestMsgFriendList", r -> {
			long me = r.uid();
			JSONArray list = new JSONArray();
			requests.getOrDefault(me, Map.of()).forEach((from, q) -> list.add(0, s.item(me, from).fluentPutAll(q)));
			return ok().fluentPut("list", list);
		});
		s.api("permitAddMsgFriend", r -> {
			long me = r.uid(), f = r.l("friendIdx");
			JSONObject q = requests.getOrDefault(me, Map.of()).get(f);
			if (q == null) throw fail("-2", "没有该好友申请");
			q.put("friendStatus", 1);
			befriend(me, f);
			return ok("已添加为好友");
		});
		s.api("getMsgFriendList", r -> {
			long me = r.uid();
			JSONArray list = new JSONArray();
			for (long u : s.users.keySet()) if (s.friends(me, u)) list.add(s.item(me, u));
			return ok().fluentPut("list", list);
		});
		s.api("getFriendList", r -> { // 团队：我推荐的人；patInfo：我的推荐人
			JSONObject u = r.me();
			long me = u.getLongValue("userIdx"), parent = u.getLongValue("parentIdx");
			JSONArray list = new JSONArray();
			for (JSONObject x : s.users.values()) if (x.getLongValue("parentIdx") == me) list.add(s.item(me, x.getLongValue("userIdx")));
			JSONObject o = ok().fluentPut("friendList", list);
			return s.users.containsKey(parent) ? o.fluentPut("patInfo", s.item(me, parent)) : o;
		});
		s.api("getUserInfo", r -> {
			long me = r.uid(), t = r.l("targetIdx");
			JSONObject o = info(me, t);
			s.rel(me, t).put("isNew", 0);
			return ok().fluentPut("info", o);
		});
		s.api("getFriendInfo", r -> {
			long me = r.uid(), t = r.l("friendIdx");
			return ok().fluentPut("info", info(me, t).fluentPut("isBlock", s.rel(me, t).get("isBlock")));
		});
		s.api("getMemberByPhone", r -> {
			long me = r.uid();
			JSONObject u = s.byPhone(r.need("phoneNum"));
			if (u == null) throw fail("-2", "该用户不存在");
			return ok().fluentPut("info", info(me, u.getLongValue("userIdx")));
		});
		s.api("getMemberFromPhoneNums", r -> { // status：1 已是好友，0 申请中，3 已注册未加好友
			long me = r.uid();
			JSONArray list = new JSONArray();
			for (Object o : JSON.parseArray(r.need("phoneNums"))) {
				JSONObject c = (JSONObject) o, u = s.byPhone(c.getString("phoneNum").replaceAll("\\D", "").replaceFirst("^86(?=\\d{11}$)", ""));
				long id = u == null ? me : u.getLongValue("userIdx");
				JSONObject q = requests.getOrDefault(id, Map.of()).get(me);
				if (id != me) list.add(s.item(me, id).fluentPutAll(c).fluentPut("status", s.friends(me, id) ? 1 : q != null && q.getIntValue("friendStatus") == 0 ? 0 : 3));
			}
			return ok().fluentPut("list", list);
		});
		s.api("setMsgFriendComment", r -> {
			long me = r.uid(), f = r.l("friendIdx");
			s.user(f);
			s.rel(me, f).put("friendComment", r.s("comment").trim());
			return ok();
		});
		s.api("removeMyMsgFriend", r -> {
			long me = r.uid(), f = r.l("friendIdx");
			if (!s.friends(me, f)) throw fail("-2", "对方不是你的好友");
			s.rel(me, f).put("isMsgFriend", 0);
			s.rel(f, me).put("isMsgFriend", 0);
			return ok("已删除好友");
		});
		for (String[] k : new String[][] {{"setMsgFriendBlack", "isBlack", "getMsgFriendBlackList", "isBlack"}, {"setBlockFriend", "state", "getFriendBlockList", "isBlock"},
				{"setShowMeAction", "isShowMe", "getMyActionBlackList", "isShowMe"}}) {
			s.api(k[0], r -> {
				long me = r.uid(), f = r.l("friendIdx");
				int v = r.i(k[1]);
				s.user(f);
				if (v != 0 && v != 1) throw fail("-1", "参数错误：" + k[1]);
				s.rel(me, f).put(k[3], v);
				return ok();
			});
			s.api(k[2], r -> {
				long me = r.uid();
				JSONArray list = new JSONArray();
				for (long u : s.users.keySet()) if (s.rel(me, u).getIntValue(k[3]) == 1) list.add(s.item(me, u));
				return ok().fluentPut("list", list);
			});
		}
		s.api("setUserReport", r -> report(r, "friendIdx", s.user(r.l("friendIdx"))));
		s.api("setGroupReport", r -> report(r, "groupIdx", group(r, r.uid())));

		for (int t = 0; t < 2; t++) {
			int type = t;
			s.api(t == 0 ? "makeGroup" : "makeMsgGroup", r -> {
				long me = r.uid(), id = s.next();
				String name = r.need("groupName");
				JSONObject g = new JSONObject().fluentPut("groupIdx", id).fluentPut("groupName", name).fluentPut("chatType", type).fluentPut("makerIdx", me)
						.fluentPut("groupNews", "").fluentPut("_members", new ArrayList<>(List.of(me))).fluentPut("_hide", new HashSet<Long>());
				add(g, me, r.need("idxList"));
				groups.put(id, g);
				return ok("创建成功").fluentPut("groupIdx", id);
			});
			s.api(t == 0 ? "addDelGroupUser" : "addDelMsgGroupUser", r -> {
				long me = r.uid();
				JSONObject g = group(r, me);
				if (!r.s("delFlag").equals("1")) add(g, me, r.need("idxList"));
				else if (g.getLongValue("makerIdx") != me) throw fail("-2", "只有群主可以删除成员");
				else for (long u : ids(r.need("idxList"))) if (u != me) members(g).remove((Long) u);
				return ok();
			});
		}
		s.api("getGroupList", r -> groupList(r, r.i("chatType"), "list"));
		s.api("getGroupContactList", r -> groupList(r, 0, "contactList"));
		s.api("deleteGroupContact", r -> {
			long me = r.uid();
			((Set<Long>) group(r, me).get("_hide")).add(me);
			return ok();
		});
		s.api("getGroupInfo", r -> {
			long me = r.uid();
			JSONObject g = group(r, me);
			return ok().fluentPut("info", view(g).fluentPut("memberList", memberList(me, g)));
		});
		s.api("getGroupMember", r -> {
			long me = r.uid();
			return ok().fluentPut("memberList", memberList(me, group(r, me)));
		});
		s.api("setGroupName", r -> {
			JSONObject g = group(r, r.uid());
			g.put("groupName", r.need("groupName"));
			return ok();
		});
		s.api("setGroupNews", r -> {
			JSONObject g = maker(r);
			g.put("groupNews", r.s("groupNews").trim());
			return ok();
		});
		s.api("dissolveGroup", r -> {
			groups.remove(maker(r).getLongValue("groupIdx"));
			return ok("群已解散");
		});
		s.api("outGroup", r -> {
			long me = r.uid();
			JSONObject g = group(r, me);
			if (g.getLongValue("makerIdx") == me) throw fail("-2", "群主不能退出群聊，请解散该群");
			members(g).remove((Long) me);
			return ok("已退出群聊");
		});
		s.api("sendMsgFriend", r -> {
			long me = r.uid(), to = r.l("receiverIdx");
			int ct = r.i("chatType");
			s.user(to);
			if (ct == 1 ? !s.friends(me, to) : !s.team(me, to)) throw fail("-2", "对方不是你的好友");
			if (s.rel(to, me).getIntValue(ct == 1 ? "isBlack" : "isBlock") == 1) throw fail("-2", "消息已发出，但被对方拒收了");
			return post(r, me, ct, "receiverIdx", to);
		});
		s.api("sendMsgGroup", r -> {
			long me = r.uid();
			JSONObject g = group(r, me);
			return post(r, me, g.getIntValue("chatType"), "groupIdx", g.getLongValue("groupIdx"));
		});
		// 列表：lastIdx 之后的消息（最多 20 条）；More：lastIdx 之前的 20 条。senderIdx 为空或 0 时取所有好友会话
		for (String n : new String[] {"getFriendChatList", "getFriendChatListMore", "getGroupChatList", "getGroupChatListMore"}) {
			boolean group = n.contains("Group"), more = n.endsWith("More");
			s.api(n, r -> {
				long me = r.uid(), lastIdx = r.s("lastIdx").isEmpty() ? 0 : r.l("lastIdx");
				long other = group ? group(r, me).getLongValue("groupIdx") : r.s("senderIdx").isEmpty() ? 0 : r.l("senderIdx");
				List<JSONObject> list = new ArrayList<>();
				for (JSONObject m : msgs) {
					long i = m.getLongValue("msgIdx");
					if (seen(me, m, group, other, r.i("chatType")) && (more ? i < lastIdx : i > lastIdx)) list.add(view(me, m));
				}
				return ok().fluentPut("list", last(list, 20));
			});
		}
		for (String n : new String[] {"getFriendChatInfo", "getGroupChatInfo"})
			s.api(n, r -> ok().fluentPut("info", view(r.uid(), find(r.uid(), r.l("msgIdx"), n.contains("Group")))));
		for (String n : new String[] {"setFriendChatNoTake", "setGroupChatNoTake"})
			s.api(n, r -> {
				for (long i : ids(r.need("msgIdx"))) hidden(find(r.uid(), i, n.contains("Group"))).add(r.uid());
				return ok();
			});
		s.api("setFriendChatNoAll", r -> clear(r, false, r.l("friendIdx")));
		s.api("setGroupChatNoAll", r -> clear(r, true, group(r, r.uid()).getLongValue("groupIdx")));
		for (String n : new String[] {"uploadMsgFile", "uploadVideoThumb"})
			s.api(n, r -> { // 旧客户端不带 userToken，只带 actionIndex（用户号）
				long me = r.p.containsKey("userToken") ? r.uid() : s.user(r.l("actionIndex")).getLongValue("userIdx");
				return ok("上传成功").fluentPut("filePath", r.upload("uploads/chat/" + me + "/" + r.s("fileName").replaceAll("[^\\w.-]", ""), true));
			});
	}

	/** 别人的资料（UserItem 的键，不含密码与 token），加上我与他之间的备注、好友、屏蔽等。 */
	JSONObject info(long me, long t) {
		JSONObject u = s.user(t), o = out(u), a = s.rel(me, t);
		o.remove("userPass");
		o.remove("isRemindMaterialMessage");
		return o.fluentPut("userToken", "").fluentPut("userPhone", s.phone(u)).fluentPut("userSex", u.getString("userSex")).fluentPut("friendComment", a.get("friendComment"))
				.fluentPut("isMsgFriend", a.get("isMsgFriend")).fluentPut("isShowMe", a.get("isShowMe")).fluentPut("isBlack", a.get("isBlack"))
				.fluentPut("meShowTa", s.rel(t, me).get("isShowMe"));
	}

	JSONObject report(ChatServer.Req r, String key, JSONObject target) {
		s.reports.add(new JSONObject().fluentPut("userIdx", r.uid()).fluentPut(key, r.l(key)).fluentPut("content", r.need("content")));
		return ok("举报已提交");
	}

	static List<Long> ids(String list) {
		List<Long> l = new ArrayList<>();
		for (String x : list.split(",")) if (!x.trim().isEmpty()) l.add(Long.parseLong(x.trim()));
		return l;
	}

	static List<Long> members(JSONObject g) { return (List<Long>) g.get("_members"); }

	static Set<Long> hidden(JSONObject m) { return (Set<Long>) m.get("_hid"); }

	/** 我所在的群；不存在或不在群里则失败。 */
	JSONObject group(ChatServer.Req r, long me) {
		JSONObject g = groups.get(r.l("groupIdx"));
		if (g == null || !members(g).contains(me)) throw fail("-2", "群不存在或你已不在群中");
		return g;
	}

	JSONObject maker(ChatServer.Req r) {
		long me = r.uid();
		JSONObject g = group(r, me);
		if (g.getLongValue("makerIdx") != me) throw fail("-2", "只有群主可以操作");
		return g;
	}

	/** 拉人进群：好友群只能拉好友，团队群只能拉团队成员。 */
	void add(JSONObject g, long me, String idxList) {
		for (long u : ids(idxList)) {
			if (members(g).contains(u)) continue;
			if (g.getIntValue("chatType") == 1 ? !s.friends(me, u) : !s.team(me, u)) throw fail("-2", s.user(u).getString("userName") + " 不是你的好友");
			members(g).add(u);
		}
	}

	JSONObject view(JSONObject g) {
		JSONObject o = out(g);
		return o.fluentPut("memberCount", members(g).size()).fluentPut("makerName", s.user(g.getLongValue("makerIdx")).get("userName"));
	}

	JSONObject groupList(ChatServer.Req r, int chatType, String key) {
		long me = r.uid();
		JSONArray list = new JSONArray();
		for (JSONObject g : groups.values())
			if (g.getIntValue("chatType") == chatType && members(g).contains(me) && !(chatType == 0 && ((Set<?>) g.get("_hide")).contains(me))) list.add(view(g));
		return ok().fluentPut(key, list);
	}

	JSONArray memberList(long me, JSONObject g) {
		JSONArray list = new JSONArray();
		for (long u : members(g)) list.add(s.item(me, u));
		return list;
	}

	JSONObject post(ChatServer.Req r, long me, int chatType, String key, long to) {
		JSONObject m = new JSONObject().fluentPut("msgIdx", s.next()).fluentPut("fileType", r.i("type")).fluentPut("senderIdx", me).fluentPut(key, to)
				.fluentPut("msgContent", r.need("content")).fluentPut("extra", r.s("extra")).fluentPut("msgDate", now()).fluentPut("chatType", chatType)
				.fluentPut("_hid", new HashSet<Long>());
		msgs.add(m);
		return ok("发送成功").fluentPut("msgIdx", m.get("msgIdx")).fluentPut("msgDate", m.get("msgDate"));
	}

	/** 我能看到的消息：好友消息是我发的或发给我的，群消息是我所在的群的；没被我删掉；other（对方或群号，0 为任意）与 chatType 相符。 */
	boolean seen(long me, JSONObject m, boolean group, long other, int chatType) {
		if (hidden(m).contains(me) || m.getIntValue("chatType") != chatType || m.containsKey("groupIdx") != group) return false;
		if (group) {
			JSONObject g = groups.get(m.getLongValue("groupIdx"));
			return g != null && members(g).contains(me) && (other == 0 || other == m.getLongValue("groupIdx"));
		}
		long a = m.getLongValue("senderIdx"), b = m.getLongValue("receiverIdx");
		return (a == me || b == me) && (other == 0 || a == other || b == other);
	}

	JSONObject find(long me, long i, boolean group) {
		for (JSONObject m : msgs) if (m.getLongValue("msgIdx") == i && seen(me, m, group, 0, m.getIntValue("chatType"))) return m;
		throw fail("-2", "消息不存在");
	}

	/** 双方互为好友（新朋友）。 */
	void befriend(long a, long b) {
		s.rel(a, b).fluentPut("isMsgFriend", 1).put("isNew", 1);
		s.rel(b, a).fluentPut("isMsgFriend", 1).put("isNew", 1);
	}

	JSONObject clear(ChatServer.Req r, boolean group, long other) {
		long me = r.uid();
		for (JSONObject m : msgs) if (seen(me, m, group, other, r.i("chatType"))) hidden(m).add(me);
		return ok();
	}

	/** 消息在 me 眼中的样子（MessageItem / NewsItem 的键）。 */
	JSONObject view(long me, JSONObject m) {
		long from = m.getLongValue("senderIdx");
		JSONObject g = groups.get(m.getLongValue("groupIdx")), o = out(m);
		return o.fluentPut("senderName", s.user(from).get("userName")).fluentPut("userName", s.user(from).get("userName"))
				.fluentPut("friendComment", s.rel(me, from).get("friendComment")).fluentPut("isGroup", g == null ? 0 : 1)
				.fluentPut("groupName", g == null ? "" : g.get("groupName"));
	}
}
