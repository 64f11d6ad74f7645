// Stand-in for an obfuscated HTTP call class (e.e_2): runs an OkHttp call in the background.
package e;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class e_2 {
    private final Call call;

    e_2(Call call) {
        this.call = call;
    }

    public void a(final f callback) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                callback.a(e_2.this, e);
            }

            @Override
            public void onResponse(Call c, Response response) {
                try (Response r = response) {
                    callback.a(e_2.this, new ab(r));
                }
            }
        });
    }
}
