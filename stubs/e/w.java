// Stand-in for an obfuscated HTTP client class (e.w): hands requests to OkHttp.
package e;

import okhttp3.OkHttpClient;

public class w {
    private final OkHttpClient client = new OkHttpClient();

    public e_2 a(z request) {
        return new e_2(client.newCall(request.request));
    }
}
