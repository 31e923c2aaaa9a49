// 替身（replacement）的一部分：YAChatManage 的朋友圈（发表、列表、赞、评论、通知）与平台内容（热文、平台菜单、平台消息、图文）接口。
package yachatmanage;

import static yachatmanage.ChatServer.*;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Moments {
	final ChatServer s;
	final Map<Long, JSONObject> actions = new LinkedHashMap<>(); // 内部字段 _likes（点赞人），_reviews（评论）
	final Map<Long, List<JSONObject>> notes = new HashMap<>(); // 用户 → 别人对他朋友圈的赞与评论
	final Map<Long, Integer> unread = new HashMap<>();
	final List<JSONObject> platformMsgs = new ArrayList<>();

	Moments(ChatServer s) {
		this.s = s;
		s.api("createAction", r -> {
			long me = r.uid(), id = s.next();
			String content = r.s("content").trim(), images = r.s("images").trim();
			if (content.isEmpty() && images.isEmpty()) throw fail("-1", "内容不能为空");
			actions.put(id, new JSONObject().fluentPut("actionIdx", id).fluentPut("actionType", 0).fluentPut("content", content).fluentPut("hint", "")
					.fluentPut("imagePath", images).fluentPut("linkUrl", "").fluentPut("logDate", System.currentTimeMillis()).fluentPut("platformIdx", 41)
					.fluentPut("title", "").fluentPut("userIdx", me).fluentPut("_likes", new LinkedHashSet<Long>()).fluentPut("_reviews", new ArrayList<JSONObject>()));
			return ok("发表成功").fluentPut("actionIdx", id);
		});
		s.api("getActionList", r -> {
			long me = r.uid();
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject a : actions.values()) if (canSee(me, a)) list.add(0, a);
			return page(r, me, list);
		});
		s.api("getMyActionList", r -> { // 非好友：对方允许时只看最近 5 条
			long me = r.uid(), t = r.l("targetIdx");
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject a : actions.values()) if (a.getLongValue("userIdx") == t) list.add(0, a);
			if (t != me && !s.friends(me, t) && s.user(t).getIntValue("isShowAction") == 1) list = list.subList(0, Math.min(5, list.size()));
			else if (t != me && !canSee(me, new JSONObject().fluentPut("userIdx", t))) list.clear();
			return page(r, me, list);
		});
		s.api("getActionInfo", r -> {
			long me = r.uid();
			return ok().fluentPut("info", view(me, action(r, me)));
		});
		s.api("removeAction", r -> {
			long me = r.uid();
			JSONObject a = action(r, me);
			if (a.getLongValue("userIdx") != me) throw fail("-2", "只能删除自己的朋友圈");
			actions.remove(a.getLongValue("actionIdx"));
			return ok("已删除");
		});
		s.api("setActionLike", r -> {
			long me = r.uid();
			JSONObject a = action(r, me);
			Set<Long> likes = (Set<Long>) a.get("_likes");
			if (!r.s("type").equals("1")) likes.remove(me);
			else if (likes.add(me)) note(a.getLongValue("userIdx"), me, a, 1, "");
			return ok();
		});
		s.api("setActionComment", r -> { // toUserIdx 0：直接评论，否则回复某人
			long me = r.uid(), to = r.s("toUserIdx").isEmpty() ? 0 : r.l("toUserIdx"), owner;
			JSONObject a = action(r, me), c = new JSONObject().fluentPut("logIdx", s.next()).fluentPut("actionIdx", a.get("actionIdx"))
					.fluentPut("content", r.need("content")).fluentPut("toUserIdx", to).fluentPut("toUserName", to == 0 ? "" : s.user(to).get("userName"))
					.fluentPut("type", to == 0 ? 0 : 1).fluentPut("userIdx", me).fluentPut("logDate", System.currentTimeMillis());
			((List<JSONObject>) a.get("_reviews")).add(c);
			note(owner = a.getLongValue("userIdx"), me, a, 2, c.getString("content"));
			if (to != owner) note(to, me, a, 2, c.getString("content"));
			return ok("评论成功").fluentPut("logIdx", c.get("logIdx"));
		});
		s.api("getCommentList", r -> {
			long me = r.uid();
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject n : notes.getOrDefault(me, List.of())) list.add(0, n.clone().fluentPut("userName", s.user(n.getLongValue("userIdx")).get("userName"))
					.fluentPut("friendComment", s.rel(me, n.getLongValue("userIdx")).get("friendComment")));
			unread.remove(me);
			return ok().fluentPut("list", ChatServer.page(list, r.i("pageNum"), 10));
		});
		s.api("getCommentCount", r -> ok().fluentPut("count", unread.getOrDefault(r.uid(), 0)));
		s.api("deleteActionTemp", r -> {
			long me = r.uid();
			notes.remove(me);
			unread.remove(me);
			return ok();
		});
		s.api("uploadSingleImage", r -> ok("上传成功").fluentPut("filePath", r.upload("uploads/action/" + r.uid() + "/", true)));

		s.api("getHotNewsList", r -> ok().fluentPut("list", ChatServer.page(s.data.getJSONArray("hotNews"), r.i("pageNum"), 10)));
		s.api("getMenuList", r -> ok().fluentPut("list", s.data.get("menus")));
		for (String n : new String[] {"getNewsInfo", "getNewsInfo2"})
			s.api(n, r -> {
				JSONArray list = new JSONArray();
				for (Object o : s.data.getJSONArray("platformNews")) if (((JSONObject) o).getLongValue("newsIdx") == r.l("newsIdx")) list.add(o);
				if (list.isEmpty()) throw fail("-2", "图文不存在");
				return ok().fluentPut("list", list).fluentPut("info", list.get(0));
			});
		for (Object o : s.data.getJSONArray("platformMsgs")) platformMsgs.add((JSONObject) o);
		for (String n : new String[] {"getMsgPlatformList", "getMsgPlatformListMore"}) // 平台群发的与我和平台之间的；More 取 lastIdx 之前的
			s.api(n, r -> {
				long me = r.uid(), lastIdx = r.s("lastIdx").isEmpty() ? 0 : r.l("lastIdx");
				List<JSONObject> list = new ArrayList<>();
				for (JSONObject m : platformMsgs) {
					long i = m.getLongValue("msgIdx");
					if (m.getLongValue("_to") == 0 || m.getLongValue("_to") == me) if (n.endsWith("More") ? i < lastIdx : i > lastIdx) list.add(out(m));
				}
				return ok().fluentPut("list", last(list, 20));
			});
		s.api("getPlatformMsgInfo", r -> {
			long me = r.uid(), i = r.l("msgIdx");
			for (JSONObject m : platformMsgs) if (m.getLongValue("msgIdx") == i && (m.getLongValue("_to") == 0 || m.getLongValue("_to") == me)) return ok().fluentPut("info", out(m));
			throw fail("-2", "消息不存在");
		});
		s.api("sendMsgPlatform", r -> {
			long me = r.uid();
			JSONObject m = new JSONObject().fluentPut("msgIdx", s.next()).fluentPut("fileType", r.i("type")).fluentPut("senderIdx", me).fluentPut("sendType", 1)
					.fluentPut("adminIdx", r.l("adminIdx")).fluentPut("adminName", "").fluentPut("platformIdx", 41).fluentPut("msgContent", r.need("content"))
					.fluentPut("extra", r.s("extra")).fluentPut("msgDate", now()).fluentPut("_to", me);
			platformMsgs.add(m);
			return ok("发送成功").fluentPut("msgIdx", m.get("msgIdx")).fluentPut("msgDate", m.get("msgDate"));
		});
	}

	/** 自己的，或好友的且对方没设“不让我看”。 */
	boolean canSee(long me, JSONObject a) {
		long u = a.getLongValue("userIdx");
		return u == me || s.friends(me, u) && s.rel(u, me).getIntValue("isShowMe") == 0;
	}

	JSONObject action(ChatServer.Req r, long me) {
		JSONObject a = actions.get(r.l("actionIdx"));
		if (a == null || !canSee(me, a)) throw fail("-2", "该朋友圈已删除或不可见");
		return a;
	}

	JSONObject page(ChatServer.Req r, long me, List<JSONObject> all) {
		JSONArray list = new JSONArray();
		for (JSONObject a : ChatServer.page(all, r.i("pageNum"), 10)) list.add(view(me, a));
		return ok().fluentPut("list", list);
	}

	/** 朋友圈在 me 眼中的样子：赞、评论、备注都按 me 算。 */
	JSONObject view(long me, JSONObject a) {
		long u = a.getLongValue("userIdx");
		Set<Long> likes = (Set<Long>) a.get("_likes");
		List<JSONObject> reviews = (List<JSONObject>) a.get("_reviews");
		JSONArray zan = new JSONArray(), list = new JSONArray();
		for (long l : likes) zan.add(s.item(me, l));
		for (JSONObject c : reviews) list.add(c.clone().fluentPut("userName", s.user(c.getLongValue("userIdx")).get("userName"))
				.fluentPut("friendComment", s.rel(me, c.getLongValue("userIdx")).get("friendComment"))
				.fluentPut("toUesrFriendComment", s.rel(me, c.getLongValue("toUserIdx")).get("friendComment")));
		return out(a).fluentPut("userName", s.user(u).get("userName")).fluentPut("userSign", s.user(u).get("userSign")).fluentPut("isLike", likes.contains(me) ? 1 : 0)
				.fluentPut("likeCount", likes.size()).fluentPut("reviewCount", reviews.size()).fluentPut("zanUsers", zan).fluentPut("reviewList", list)
				.fluentPut("friendComment", s.rel(me, u).get("friendComment"));
	}

	/** 给 to 的朋友圈通知（type 1 赞，2 评论）；不通知自己。 */
	void note(long to, long from, JSONObject a, int type, String content) {
		if (to == from || to == 0) return;
		notes.computeIfAbsent(to, k -> new ArrayList<>()).add(new JSONObject().fluentPut("logIdx", s.next()).fluentPut("actionIdx", a.get("actionIdx"))
				.fluentPut("actionImage", a.get("imagePath")).fluentPut("actionContent", a.get("content")).fluentPut("logDate", System.currentTimeMillis())
				.fluentPut("type", type).fluentPut("userIdx", from).fluentPut("content", content));
		unread.merge(to, 1, Integer::sum);
	}
}
