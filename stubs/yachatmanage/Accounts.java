// 替身（replacement）的一部分：YAChatManage 的账号（注册、登录、短信与图形验证码、密码、手机号）与个人资料、设置接口。
package yachatmanage;

import static yachatmanage.ChatServer.*;

import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class Accounts {
	static final long TTL = 5 * 60 * 1000; // 验证码有效期
	static final int[] DIGITS = {0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF}; // 3x5 点阵数字
	final ChatServer s;
	final SecureRandom rnd = new SecureRandom();
	final Map<String, String[]> sms = new ConcurrentHashMap<>(); // 手机号 → {验证码, smsId, 发出时间}
	final Map<String, String[]> images = new ConcurrentHashMap<>(); // 手机号 → {图形验证码, 时间}
	final Set<String> passed = new HashSet<>(); // 已通过图形验证、可发一次短信的手机号

	Accounts(ChatServer s) {
		this.s = s;
		s.api("sendSMS", r -> {
			String phone = r.need("phone"), type = r.s("type");
			boolean known = s.byPhone(phone) != null;
			if (type.equals("1") && known) throw fail("-2", "该手机号已注册");
			if (type.equals("2") && !known) throw fail("-2", "该手机号未注册");
			if (captcha() && !passed.remove(phone)) throw fail("-203", "请输入图形验证码");
			String code = String.format("%06d", rnd.nextInt(1000000)), id = "" + s.next();
			sms.put(phone, new String[] {code, id, now()});
			System.out.println("[YAChatManage] SMS to " + phone + " (sendType " + r.s("sendType") + "): " + code);
			return ok("验证码已发送").fluentPut("smsId", id).fluentPut("secondsSmsNum", smsConfig().getIntValue("secondsSmsNum"));
		});
		s.api("getImageValidateCode", r -> {
			if (!captcha()) throw fail("-2", "未开启图形验证码");
			String code = String.format("%04d", rnd.nextInt(10000)), phone = r.need("userPhone");
			images.put(phone, new String[] {code, now()});
			System.out.println("[YAChatManage] image code for " + phone + ": " + code);
			BufferedImage img = new BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 120, 44);
			for (int n = 0; n < 4; n++) {
				g.setColor(new Color(rnd.nextInt(0x909090)));
				int d = DIGITS[code.charAt(n) - '0'], x = 8 + n * 28, y = 4 + rnd.nextInt(10);
				for (int b = 0; b < 15; b++) if ((d >> 14 - b & 1) == 1) g.fillRect(x + b % 3 * 6, y + b / 3 * 6, 6, 6);
			}
			for (int n = 0; n < 4; n++) {
				g.setColor(new Color(rnd.nextInt(0xFFFFFF)));
				g.drawLine(rnd.nextInt(120), rnd.nextInt(44), rnd.nextInt(120), rnd.nextInt(44));
			}
			return ok().fluentPut("content", Base64.getEncoder().encodeToString(png(img)));
		});
		s.api("imageCodeValidate", r -> {
			String phone = r.need("userPhone");
			String[] c = images.remove(phone);
			if (c == null || System.currentTimeMillis() - Long.parseLong(c[1]) > TTL) throw fail("3", "图形验证码已过期");
			if (!c[0].equals(r.s("imageCode").trim())) throw fail("2", "图形验证码错误");
			passed.add(phone);
			return ok();
		});
		s.api("registerUser", r -> {
			String phone = r.need("phone"), name = r.need("nickname"), pass = r.need("pass"), suggest = r.s("suggest").trim();
			JSONObject parent = s.byPhone(suggest);
			if (s.byPhone(phone) != null) throw fail("-2", "该手机号已注册");
			if (!suggest.isEmpty() && parent == null) throw fail("-2", "推荐人不存在");
			checkSms(r, phone);
			JSONObject u = s.data.getJSONObject("newUser").clone().fluentPut("userIdx", s.next()).fluentPut("userName", name)
					.fluentPut("userPhone", phone).fluentPut("userPass", pass).fluentPut("parentPhone", suggest)
					.fluentPut("parentIdx", parent == null ? 0 : parent.getLongValue("userIdx"));
			s.users.put(u.getLong("userIdx"), u);
			return login(u).fluentPut("msg", "注册成功");
		});
		s.api("loginUser", r -> {
			JSONObject u = s.byPhone(r.need("phone"));
			if (u == null) throw fail("-2", "账号不存在");
			if (!u.getString("userPass").equals(r.s("pass"))) throw fail("-2", "密码错误");
			return login(u);
		});
		s.api("smsLoginUser", r -> {
			JSONObject u = s.byPhone(r.need("phone"));
			if (u == null) throw fail("-2", "账号不存在");
			checkSms(r, r.s("phone"));
			return login(u);
		});
		s.api("logoutUser", r -> {
			r.me();
			s.tokens.remove(r.s("userToken"));
			return ok("已退出登录");
		});
		s.api("findUserPass", r -> {
			JSONObject u = s.byPhone(r.need("phone"));
			if (u == null) throw fail("-2", "该手机号未注册");
			String pass = r.need("pass");
			checkSms(r, r.s("phone"));
			return relogin(u.fluentPut("userPass", pass), "密码已重置");
		});
		s.api("changeUserPass", r -> {
			JSONObject u = r.me();
			if (!u.getString("userPass").equals(r.s("userPass"))) throw fail("-2", "原密码错误");
			return relogin(u.fluentPut("userPass", r.need("pass")), "密码修改成功");
		});
		s.api("checkSmsCode", r -> {
			checkSms(r, r.need("phone"));
			return ok("验证成功");
		});
		s.api("changeUserPhone", r -> {
			JSONObject u = r.me();
			String phone = r.need("phone");
			if (s.byPhone(phone) != null) throw fail("-2", "该手机号已被使用");
			checkSms(r, phone);
			return relogin(u.fluentPut("userPhone", phone), "手机号修改成功");
		});
		s.api("setUserInfo", r -> { // 只改一项：请求名 → 用户字段
			JSONObject u = r.me();
			for (String[] k : new String[][] {{"name", "userName"}, {"sendSay", "sendSay"}, {"sign", "userSign"}, {"comefrom", "comefrom"}, {"images", "userImages"}, {"industryIdx", "industryIdx"}, {"constellationIdx", "constellationIdx"}}) {
				if (!r.p.containsKey(k[0])) continue;
				String v = k[0].equals("name") ? r.need("name") : r.s(k[0]).trim();
				if (k[0].endsWith("Idx")) u.put(k[1].replace("Idx", "Name"), constant(v));
				u.put(k[1], v);
				return ok().fluentPut("info", out(u));
			}
			throw fail("-1", "参数错误");
		});
		s.api("getConstantList", r -> {
			r.me();
			Object list = s.data.getJSONObject("constants").get(r.s("type"));
			if (list == null) throw fail("-1", "参数错误：type");
			return ok().fluentPut("list", list);
		});
		s.api("setPhoneHidden", r -> set(r.me(), "security", r.i("security")));
		s.api("updateUserInfo", r -> { // type：1 性别，2 婚姻，3 生日(毫秒)，7 陌生人可看朋友圈，8 加好友需验证
			String field = Map.of("1", "userSex", "2", "marryState", "3", "userBirthday", "7", "isShowAction", "8", "isAddFriend").get(r.s("type"));
			if (field == null) throw fail("-1", "参数错误：type");
			return set(r.me(), field, field.equals("userBirthday") ? r.l("content") : r.i("content"));
		});
		s.api("updateIsRemindMaterialmessage", r -> set(r.me(), "isRemindMaterialMessage", r.s("isRemindMaterialMessage").equals("1")));
		s.api("uploadUserImage", r -> { // type 1：朋友圈封面；否则头像（另存 _raw 大图）
			long id = r.uid();
			boolean cover = r.s("type").equals("1");
			return ok("上传成功").fluentPut("filePath", r.upload("uploads/user/" + id + (cover ? "/photo_action.png" : "/photo.png"), !cover));
		});
	}

	String lastSmsCode(String phone) {
		String[] c = sms.get(phone);
		return c == null ? null : c[0];
	}

	JSONObject smsConfig() { return s.data.getJSONObject("appData").getJSONObject("smsConfig"); }

	boolean captcha() { return smsConfig().getBooleanValue("isOpenImgValidation"); }

	/** 验证码须是该手机号最近一次发出的、未用过、未过期的那一个；用后作废。 */
	void checkSms(ChatServer.Req r, String phone) {
		String[] c = sms.get(phone);
		String id = r.s("smsId");
		if (c == null || !c[0].equals(r.s("smsCode").trim())) throw fail("-2", "验证码错误");
		if (!id.isEmpty() && !id.equals(c[1]) || System.currentTimeMillis() - Long.parseLong(c[2]) > TTL) throw fail("-3", "验证码已过期，请重新获取");
		sms.remove(phone);
	}

	JSONObject login(JSONObject u) {
		String token = UUID.randomUUID().toString().replace("-", "");
		s.tokens.put(token, u.getLong("userIdx"));
		u.fluentPut("lastLoginTime", u.get("loginTime")).fluentPut("loginTime", System.currentTimeMillis()).put("userToken", token);
		return ok("登录成功").fluentPut("userInfo", out(u));
	}

	/** 密码或手机号改了：作废此用户所有登录。 */
	JSONObject relogin(JSONObject u, String msg) {
		s.tokens.values().removeIf(id -> id.equals(u.getLong("userIdx")));
		return ok(msg);
	}

	JSONObject set(JSONObject u, String field, Object v) {
		if (v instanceof Integer && (Integer) v != 0 && (Integer) v != 1 && !field.equals("marryState")) throw fail("-1", "参数错误");
		u.put(field, v);
		return ok();
	}

	String constant(String idx) {
		for (Object list : s.data.getJSONObject("constants").values())
			for (Object c : (Iterable<?>) list) if (((JSONObject) c).getString("constantIdx").equals(idx)) return ((JSONObject) c).getString("constantName");
		if (idx.isEmpty()) return "";
		throw fail("-1", "参数错误：industryIdx");
	}
}
