// A small stand-in written for this project, replacing the RxHttp library: a form POST made with
// OkHttp to the base address plus a path, its JSON answer parsed with Gson, as an RxJava Observable.
package rxhttp.wrapper.param;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public final class RxHttp {

    static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build();

    private static volatile String baseUrl = "";

    private RxHttp() {
    }

    /** Address that relative paths given to {@link #postForm} are joined to. */
    public static void setBaseUrl(String url) {
        baseUrl = url == null ? "" : url;
    }

    /** A form POST to {@code url} (relative to the base address unless it starts with http). */
    public static RxHttpFormParam postForm(String url) {
        return new RxHttpFormParam(resolve(url));
    }

    static String resolve(String url) {
        if (url.startsWith("http://") || url.startsWith("https://") || baseUrl.isEmpty()) return url;
        boolean slashEnd = baseUrl.endsWith("/");
        boolean slashStart = url.startsWith("/");
        if (slashEnd && slashStart) return baseUrl + url.substring(1);
        if (!slashEnd && !slashStart) return baseUrl + "/" + url;
        return baseUrl + url;
    }
}
