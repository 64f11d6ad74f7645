/*
 * Starts the app through Tinker's TinkerApplication with all patch types enabled, handing
 * application logic to the AppLike delegate class.
 */
package com.torlerio.edgelighting;

import com.tencent.tinker.loader.app.TinkerApplication;
import com.tencent.tinker.loader.shareutil.ShareConstants;

public class App extends TinkerApplication {

    public App() {
        super(ShareConstants.TINKER_ENABLE_ALL,
                "com.torlerio.edgelighting.AppLike",
                "com.tencent.tinker.loader.TinkerLoader",
                false);
    }

}
