// Stand-in for the uni-app host's Weex engine (no registry serves it): only what FileModule calls.
package com.taobao.weex;

import com.taobao.weex.common.WXModule;

public class WXSDKEngine {

    public abstract static class DestroyableModule extends WXModule {
        public abstract void destroy();
    }
}
