// Stand-in for an obfuscated reporter class (com.b.a.a.a.c): passes report messages on to the log.
package com.b.a.a.a;

import android.util.Log;

public class c {
    public void c(String message) {
        Log.i("Reporter", message);
    }
}
