// Stand-in for an obfuscated request class (e.z) and its builder (e.z.a): an OkHttp request.
package e;

import okhttp3.Request;

public class z {
    final Request request;

    z(Request request) {
        this.request = request;
    }

    public static class a {
        private final Request.Builder builder = new Request.Builder();

        public a a(String url) {
            builder.url(url);
            return this;
        }

        public a a(q body) {
            builder.post(body.body);
            return this;
        }

        public z a() {
            return new z(builder.build());
        }
    }
}
