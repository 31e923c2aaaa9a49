/*
 * Builds Retrofit service proxies over one shared OkHttpClient and runs ResponseBody calls
 * asynchronously, reducing each outcome to a status and the body text. The result is posted to the
 * caller's Handler. There the body's JSON "result" field is first checked by Utils.logout, and
 * MyUtil.gotoHandler runs only when that returns false.
 */
package org.selrivo.net;

import android.content.Context;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.elvorio.wsy.Utils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.selrivo.MyUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class RetrofitUtils {
	/**
	 * Built on the first createApi call, then reused by every later one.
	 */
	private static OkHttpClient client;

	public static <T> T createApi(Context ctx, Class<T> service) {
		if (client == null) {
			client = new OkHttpClient.Builder().addInterceptor(new CommonInterceptor())
					.connectTimeout(NetConfiguration.TIMEOUT, TimeUnit.MILLISECONDS)
					.readTimeout(NetConfiguration.TIMEOUT, TimeUnit.MILLISECONDS)
					.writeTimeout(NetConfiguration.TIMEOUT, TimeUnit.MILLISECONDS).build();
		}
		return new Retrofit.Builder().baseUrl(NetConfiguration.server_api_baseurl).client(client).build().create(service);
	}

	// 结果以 Bundle {type, state, content} 交给 h; state: 0 成功, 1 网络或服务器错误, 2 无内容
	public static void Request(final Context ctx, final int type, Call<ResponseBody> call, final Handler h) {
		call.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> c, Response<ResponseBody> r) {
				String content = "";
				try {
					// Retrofit gives a null body for non-2xx responses; the exception is swallowed
					// and content stays empty.
					content = r.body().string();
				} catch (Exception e) {
				}
				// The checks run in order, and an HTTP failure wins: a 500 gives ERROR_SERVER,
				// while a 200 with an empty body gives ERROR_CONTENT.
				deliver(ctx, type, !r.isSuccessful() ? NetConfiguration.NET_RESULT_ERROR_SERVER
						: content.length() == 0 ? NetConfiguration.NET_RESULT_ERROR_CONTENT : NetConfiguration.NET_RESULT_OK, content, h);
			}

			@Override
			public void onFailure(Call<ResponseBody> c, Throwable t) {
				// A network failure reports the same server-error state, with empty content.
				deliver(ctx, type, NetConfiguration.NET_RESULT_ERROR_SERVER, "", h);
			}
		});
	}

	// 在 h 的线程上: result -102/-103/-104 时提示并退出登录, 不交给 h (同 MyHttpConnection)
	private static void deliver(final Context ctx, final int type, final int state, final String content, final Handler h) {
		h.post(new Runnable() {
			public void run() {
				String result = "";
				try {
					// Empty or non-JSON content fails here and leaves result empty.
					result = JSON.parseObject(content).getString("result");
				} catch (Exception e) {
				}
				if (!Utils.logout(ctx, result)) MyUtil.gotoHandler(type, state, content, h);
			}
		});
	}
}
