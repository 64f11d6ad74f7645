package com.torlerio.edgelighting;

import com.tencent.tinker.loader.app.TinkerApplication;

public class App extends TinkerApplication {

    public App() {
        // Delegate and loader classes are given by name so Tinker resolves them itself.
        super(15,
                "com.torlerio.edgelighting.AppLike",
                "com.tencent.tinker.loader.TinkerLoader",
                false);
    }

}
