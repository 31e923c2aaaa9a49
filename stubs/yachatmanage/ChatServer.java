// 替身（replacement）：后台 "YAChatManage clientAPI" 的可运行替代服务器。JDK HttpServer，只绑定 127.0.0.1，数据全在内存；
// 平台自身数据（app data、菜单、常量、关于我们、热文、平台消息、静态页面）启动时读自同目录的 data.json，其余全由先前的调用存入。
// 启动：java yachatmanage.ChatServer PORT，或在进程内 ChatServer.start(0)（0 = 任选空闲端口）。短信与图形验证码写入日志（System.out）。
package yachatmanage;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ChatServer {
	interface Api { Object call(Req r) throws Exception; }

	static class Fail extends RuntimeException {
		final String code;
		Fail(String code, String msg) { super(msg); this.code = code; }
	}

	final HttpServer http;
	final JSONObject data;
	final Map<String, Api> apis = new HashMap<>();
	final Map<String, byte[]> files = new HashMap<>();
	final Map<Long, JSONObject> users = new LinkedHashMap<>();
	final Map<String, Long> tokens = new HashMap<>();
	final Map<String, JSONObject> rels = new HashMap<>(); // "我:对方" → 备注、屏蔽、好友等
	final List<JSONObject> reports = new ArrayList<>(); // 举报与意见反馈
	final Accounts accounts;
	final Social social;
	long seq = 1000;

	ChatServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		InputStream in = ChatServer.class.getResourceAsStream("data.json");
		String text = in != null ? new String(in.readAllBytes(), UTF_8) : Files.readString(Path.of("stubs/yachatmanage/data.json"));
		data = JSON.parseObject(text.replace("${server}", url()));
		for (Map.Entry<String, Object> f : data.getJSONObject("files").entrySet()) {
			String v = (String) f.getValue();
			files.put(f.getKey(), v.startsWith("base64:") ? Base64.getDecoder().decode(v.substring(7)) : v.getBytes(UTF_8));
		}
		accounts = new Accounts(this);
		social = new Social(this);
		new Moments(this);
		api("getAppDataInfo", r -> ok().fluentPutAll(data.getJSONObject("appData")));
		api("getAboutUs", r -> ok().fluentPut("aboutUsList", data.get("aboutUsList")));
		api("viewHtml5", r -> new String(files.get("app_agreement.html"), UTF_8));
		api("reportHelpView", r -> new String(files.get("report_help.html"), UTF_8));
		api("saveFeedBack", r -> {
			user(r.l("userId"));
			reports.add(new JSONObject().fluentPut("userIdx", r.l("userId")).fluentPut("content", r.need("content")).fluentPut("images", r.s("imageList")));
			return ok("感谢您的反馈");
		});
		api("checkQRCodeUrl", r -> {
			int kind = r.i("kind");
			long idx = r.l("idx");
			if (kind == 3 || kind == 4 ? !social.groups.containsKey(idx) : !users.containsKey(idx)) return null;
			BitMatrix m = new QRCodeWriter().encode(data.getJSONObject("appData").getJSONObject("splashInfo").getString("downloadLinkPath")
					+ "?platformId=41&kind=" + kind + "&idx=" + idx, BarcodeFormat.QR_CODE, 300, 300);
			BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < m.getHeight(); y++)
				for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
			return png(img);
		});
		api("getCropImage", r -> { // 居中裁剪到 w:h 再缩放
			String url = r.s("url");
			int at = url.indexOf("/YAChatManage/resources/"), w = r.i("w"), h = r.i("h");
			byte[] b = at < 0 ? null : files.get(url.substring(at + 24).replaceAll("\\?.*", ""));
			BufferedImage src = b == null ? null : ImageIO.read(new ByteArrayInputStream(b));
			if (src == null || w <= 0 || h <= 0) return null;
			double k = Math.max((double) w / src.getWidth(), (double) h / src.getHeight());
			int cw = (int) (w / k), ch = (int) (h / k), sx = (src.getWidth() - cw) / 2, sy = (src.getHeight() - ch) / 2;
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(src, 0, 0, w, h, sx, sy, sx + cw, sy + ch, null);
			g.dispose();
			return png(img);
		});
		http.createContext("/YAChatManage/", this::handle);
		http.start();
	}

	public static ChatServer start(int port) throws IOException { return new ChatServer(port); }

	private static ChatServer app;

	/** 应用所用的那台：在 wsy.server 所指的本机端口启动；未设置时任选空闲端口并设置 wsy.server。同一类加载器内只启动一次。 */
	public static synchronized ChatServer forApp() throws IOException {
		if (app == null) {
			String url = System.getProperty("wsy.server");
			app = start(url == null ? 0 : java.net.URI.create(url).getPort());
			System.setProperty("wsy.server", app.url());
		}
		return app;
	}

	public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

	/** 该手机号最近一次发出的短信验证码（与日志中所写相同），没有则为 null。 */
	public String lastSmsCode(String phone) { return accounts.lastSmsCode(phone); }

	/** 该手机号最近一次给出、尚未验证的图形验证码（与日志中所写相同），没有则为 null。 */
	public String lastImageCode(String phone) {
		String[] c = accounts.images.get(phone);
		return c == null ? null : c[0];
	}

	public static void main(String[] args) throws IOException {
		System.out.println("YAChatManage clientAPI: " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
	}

	void api(String name, Api a) { apis.put(name, a); }

	void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath().substring(14);
		try {
			Api a = path.startsWith("clientAPI/") ? apis.get(path.substring(10)) : null;
			Object out = path.startsWith("resources/") ? files.get(path.substring(10)) : a == null ? null : a.call(read(x));
			if (out instanceof JSONObject) reply(x, (JSONObject) out);
			else if (out instanceof String) send(x, 200, "text/html; charset=utf-8", ((String) out).getBytes(UTF_8));
			else if (out instanceof byte[]) {
				String t = URLConnection.guessContentTypeFromName(path);
				send(x, 200, t == null ? "image/png" : t.startsWith("text/") ? t + "; charset=utf-8" : t, (byte[]) out);
			} else send(x, 404, "text/plain", "not found".getBytes(UTF_8));
		} catch (Fail f) {
			reply(x, new JSONObject().fluentPut("result", f.code).fluentPut("msg", f.getMessage()));
		} catch (JSONException | NumberFormatException e) {
			reply(x, new JSONObject().fluentPut("result", "-1").fluentPut("msg", "参数错误"));
		} catch (Exception e) {
			e.printStackTrace();
			send(x, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		}
	}

	void reply(HttpExchange x, JSONObject o) throws IOException {
		send(x, 200, "application/json; charset=utf-8", JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect).getBytes(UTF_8));
	}

	static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	Req read(HttpExchange x) throws IOException {
		Req r = new Req();
		form(r, x.getRequestURI().getRawQuery());
		byte[] body = x.getRequestBody().readAllBytes();
		String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		if (!ct.startsWith("multipart/")) form(r, new String(body, UTF_8));
		else for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + ct.replaceAll(".*boundary=\"?([^\";]+).*", "$1")))) {
			int h = part.indexOf("\r\n\r\n");
			Matcher n = Pattern.compile("(?<!file)name=\"([^\"]*)\"").matcher(part), f = Pattern.compile("filename=\"([^\"]*)\"").matcher(part);
			if (h < 0 || part.length() < h + 6 || !n.find() || n.start() > h) continue;
			byte[] v = part.substring(h + 4, part.length() - 2).getBytes(ISO_8859_1);
			String s = new String(v, UTF_8);
			if (f.find() && f.start() < h) { r.fileName = f.group(1); r.file = v; }
			else r.p.put(n.group(1), s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s);
		}
		return r;
	}

	static void form(Req r, String q) {
		if (q != null) for (String kv : q.split("&")) {
			int e = kv.indexOf('=');
			if (e > 0) r.p.put(URLDecoder.decode(kv.substring(0, e), UTF_8), URLDecoder.decode(kv.substring(e + 1), UTF_8));
		}
	}

	/** 一次请求的参数（表单、查询串或 multipart 的文字部分；缺省为 ""）与上传的文件。 */
	class Req {
		final Map<String, String> p = new HashMap<>();
		String fileName = "";
		byte[] file;

		String s(String k) { return p.getOrDefault(k, ""); }

		String need(String k) {
			String v = s(k).trim();
			if (v.isEmpty()) throw new Fail("-1", "参数错误：" + k);
			return v;
		}

		long l(String k) {
			try { return Long.parseLong(s(k).trim()); } catch (NumberFormatException e) { throw new Fail("-1", "参数错误：" + k); }
		}

		int i(String k) { return (int) l(k); }

		JSONObject me() {
			Long id = tokens.get(s("userToken"));
			if (id == null) throw new Fail("-104", "登录已失效，请重新登录");
			return users.get(id);
		}

		long uid() { return me().getLongValue("userIdx"); }

		/** 存入上传的文件：dir/新编号.扩展名，或给定的路径；图片另存一份 _raw 供看大图。 */
		String upload(String path, boolean raw) {
			if (file == null || file.length == 0) throw new Fail("-4", "上传失败");
			if (path.endsWith("/")) path += next() + fileName.replaceFirst(".*?(\\.\\w+)?$", "$1").toLowerCase();
			files.put(path, file);
			if (raw) files.put(path.replaceFirst("(\\.\\w+)?$", "_raw$1"), file);
			return path;
		}
	}

	static JSONObject ok() { return ok("操作成功"); }

	static JSONObject ok(String msg) { return new JSONObject().fluentPut("result", "1").fluentPut("msg", msg); }

	static Fail fail(String code, String msg) { return new Fail(code, msg); }

	long next() { return ++seq; }

	JSONObject user(long id) {
		JSONObject u = users.get(id);
		if (u == null) throw fail("-2", "用户不存在");
		return u;
	}

	JSONObject byPhone(String phone) {
		for (JSONObject u : users.values()) if (u.getString("userPhone").equals(phone)) return u;
		return null;
	}

	JSONObject rel(long me, long other) {
		return rels.computeIfAbsent(me + ":" + other, k -> JSON.parseObject("{friendComment:'',isMsgFriend:0,isNew:0,isBlack:0,isBlock:0,isShowMe:0}"));
	}

	boolean friends(long a, long b) { return rel(a, b).getIntValue("isMsgFriend") == 1; }

	/** 团队关系：一方是另一方的推荐人。 */
	boolean team(long a, long b) { return user(b).getLongValue("parentIdx") == a || user(a).getLongValue("parentIdx") == b; }

	String phone(JSONObject u) {
		String p = u.getString("userPhone");
		return u.getIntValue("security") == 1 && p.length() > 7 ? p.substring(0, 3) + "****" + p.substring(7) : p;
	}

	/** 列表里的一个用户（好友、成员、申请人、黑名单），带“我”给他的备注。 */
	JSONObject item(long me, long id) {
		JSONObject u = user(id), p = users.get(u.getLongValue("parentIdx")), r = rel(me, id);
		return new JSONObject().fluentPut("userIdx", id).fluentPut("userName", u.get("userName")).fluentPut("userPhone", phone(u))
				.fluentPut("title", r.get("friendComment")).fluentPut("friendComment", r.get("friendComment")).fluentPut("isNew", r.get("isNew"))
				.fluentPut("patName", p == null ? "" : p.get("userName"));
	}

	/** 去掉以 "_" 开头的内部字段后的副本。 */
	static JSONObject out(JSONObject o) {
		JSONObject c = new JSONObject();
		o.forEach((k, v) -> { if (!k.startsWith("_")) c.put(k, v); });
		return c;
	}

	static <T> List<T> page(List<T> l, int pageNum, int size) {
		int from = Math.max(0, (pageNum - 1) * size);
		return new ArrayList<>(l.subList(Math.min(from, l.size()), Math.min(from + size, l.size())));
	}

	static <T> List<T> last(List<T> l, int n) { return new ArrayList<>(l.subList(Math.max(0, l.size() - n), l.size())); }

	static String now() { return "" + System.currentTimeMillis(); }

	static String time() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}
}
