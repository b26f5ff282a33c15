/*
 * Drives the real ApiService login call against the stub server that AppTest starts, checking both
 * the reply text and the thread the callback runs on. login enqueues the call, lets idleUntil pump
 * the main looper until a callback has stored something, and returns that raw body.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import selvitia.com.swarajkriyaapp.AppTest;
import selvitia.com.swarajkriyaapp.network.ApiService;

public class ApiServiceTest extends AppTest {

    private String login(String password) {
        ApiService api = new Retrofit.Builder().baseUrl(ServerConfig.url("https://app.service.example/api/"))
                .addConverterFactory(ScalarsConverterFactory.create()).build().create(ApiService.class);
        AtomicReference<String> reply = new AtomicReference<>();
        AtomicReference<Boolean> onMain = new AtomicReference<>();
        api.loginUser("1001", password, "35", "3.6", "android", "m", "x").enqueue(new Callback<String>() {
            public void onResponse(Call<String> call, Response<String> response) {
                // True only if Retrofit posted the callback to the main looper, which the Dalvik
                // setting in AppTest arranges.
                onMain.set(Looper.myLooper() == Looper.getMainLooper());
                reply.set(response.body());
            }
            public void onFailure(Call<String> call, Throwable t) {
                // A failure fills reply too, so the wait ends early rather than running out its
                // ten seconds.
                reply.set("onFailure " + t);
            }
        });
        idleUntil(() -> reply.get() != null);
        assertTrue("callback on the main looper", onMain.get());
        return reply.get();
    }

    @Test
    public void loginAnswersFromTheUsersFile() {
        assertEquals("{\"result\":\"success\",\"username\":\"Asha Rao\"}", login("pass1"));
        assertEquals("{\"result\":\"failure\"}", login("wrong"));
    }
}
