// Stand-in for an obfuscated HTTP callback interface (e.f): a response or an I/O failure.
package e;

import java.io.IOException;

public interface f {
    void a(e_2 call, ab response);

    void a(e_2 call, IOException e);
}
