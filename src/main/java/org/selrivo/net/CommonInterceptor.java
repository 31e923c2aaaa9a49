/*
 * Signs outgoing GET requests and form-encoded POST requests before they are sent. Both branches
 * append a "version" parameter, gather all parameters as KeyValueInfo pairs, and add a YA_SIGN
 * parameter equal to MD5 of the MD5 of Utils.getRetrofitRequestParamValue(pairs) concatenated with
 * YA_LOCK_KEY. The signature therefore covers version but not itself. Requests with any other
 * method, or a POST without a FormBody, pass through unchanged.
 */
package org.selrivo.net;

import com.elvorio.wsy.Utils;
import com.elvorio.wsy.items.KeyValueInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.selrivo.DebugLog;
import org.selrivo.MyUtil;

public class CommonInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (request.method().equals("GET")) {
            HttpUrl httpUrl = request.url().newBuilder()
                    .addQueryParameter("version", NetConfiguration.VERSION_VALUE + "").build();
            // queryParameter returns only the first value for a name, so a repeated query
            // parameter contributes one pair to the signature.
            Set<String> stringSet = httpUrl.queryParameterNames();
            Iterator<String> it = stringSet.iterator();
            ArrayList<KeyValueInfo> arrKeyValue = new ArrayList<KeyValueInfo>();
            while (it.hasNext()) {
                String str = it.next();
                KeyValueInfo info = new KeyValueInfo();
                info.key = str;
                info.value = httpUrl.queryParameter(str);
                arrKeyValue.add(info);
            }
            // The signed URL already holds version, and the sign parameter is appended after it.
            httpUrl = httpUrl.newBuilder().addQueryParameter(NetConfiguration.YA_SIGN, MyUtil.getMD5( MyUtil.getMD5(Utils.getRetrofitRequestParamValue(arrKeyValue)) + NetConfiguration.YA_LOCK_KEY) )
                    .build();
            request = request.newBuilder().url(httpUrl).build();
        } else if (request.method().equals("POST") && (request.body() instanceof FormBody)) {
            // FormBody is immutable, so a new builder is filled with the original pairs;
            // addEncoded keeps the values in their already-encoded form.
            FormBody.Builder bodyBuilder = new FormBody.Builder();
            FormBody formBody = (FormBody) request.body();
            //把原来的参数添加到新的构造器
            int formBodyLength  = formBody.size();
            for (int i = 0; i < formBodyLength; i++) {
                bodyBuilder.addEncoded(formBody.name(i), formBody.value(i));
            }
            //添加公共参数
            formBody = bodyBuilder.addEncoded("version", NetConfiguration.VERSION_VALUE + "" ).build();
            // The builder keeps every pair after build, so adding the sign below yields the
            // original pairs, then version, then sign.
            int formBodyNewLength = formBody.size();
            ArrayList<KeyValueInfo> arrKeyValue = new ArrayList<KeyValueInfo>();
            for (int i = 0; i < formBodyNewLength; i++) {
                KeyValueInfo info = new KeyValueInfo();
                info.key = formBody.name(i);
                info.value = formBody.value(i);
                arrKeyValue.add(info);
            }
            formBody = bodyBuilder.addEncoded(NetConfiguration.YA_SIGN,  MyUtil.getMD5( MyUtil.getMD5(Utils.getRetrofitRequestParamValue(arrKeyValue)) + NetConfiguration.YA_LOCK_KEY) ).build();
            DebugLog.i("url:" + request.url());
            // Only key names are logged, not their values.
            for (int i = 0; i < formBody.size(); i++) {
                DebugLog.i("key:" + formBody.name(i));
            }
            request = request.newBuilder().post(formBody).build();
        }
        return chain.proceed(request);
    }
}
