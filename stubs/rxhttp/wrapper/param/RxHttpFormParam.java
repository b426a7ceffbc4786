// Part of a small stand-in written for this project, replacing the RxHttp library: the form
// builder returned by RxHttp.postForm.
package rxhttp.wrapper.param;

import com.google.gson.Gson;

import java.io.IOException;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class RxHttpFormParam {

    private static final OkHttpClient client = new OkHttpClient();
    private static final Gson gson = new Gson();

    private final String url;
    private final FormBody.Builder form = new FormBody.Builder();

    RxHttpFormParam(String url) {
        this.url = url;
    }

    /** Adds a form field; a null value is left out. */
    public RxHttpFormParam add(String key, Object value) {
        if (value != null) form.add(key, String.valueOf(value));
        return this;
    }

    /**
     * On subscribe, posts the form on the IO scheduler and parses the JSON body into
     * {@code type}; a non-2xx answer, an empty body or a network failure goes to onError.
     */
    public <T> Observable<T> asClass(Class<T> type) {
        Request request = new Request.Builder().url(url).post(form.build()).build();
        return Observable.fromCallable(() -> {
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " for " + url);
                T value = gson.fromJson(response.body().string(), type);
                if (value == null) throw new IOException("empty answer from " + url);
                return value;
            }
        }).subscribeOn(Schedulers.io());
    }
}
