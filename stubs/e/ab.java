// Stand-in for an obfuscated HTTP response class (e.ab): wraps an OkHttp response.
package e;

import okhttp3.Response;

public class ab {
    final Response response;

    ab(Response response) {
        this.response = response;
    }
}
