// A small stand-in written for this project, replacing the RxHttp library: a form POST made with
// OkHttp to the base address plus a path, its JSON answer parsed with Gson, as an RxJava Observable.
package rxhttp.wrapper.param;

public final class RxHttp {

    private static volatile String baseUrl = "";

    /** Address (ending in "/") that the paths given to {@link #postForm} are appended to. */
    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static RxHttpFormParam postForm(String path) {
        return new RxHttpFormParam(baseUrl + path);
    }
}
