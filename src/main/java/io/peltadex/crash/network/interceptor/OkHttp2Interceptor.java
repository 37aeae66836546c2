package io.peltadex.crash.network.interceptor;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.nio.charset.Charset;

public final class OkHttp2Interceptor implements Interceptor {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    @Override
    public Response intercept(Chain chain) throws IOException {

        chain.request();

        // Passes the request on unchanged and returns OkHttp's response as is; nothing is recorded
        // here.
        Response response = chain.proceed(chain.request());
        return response;
    }

}
