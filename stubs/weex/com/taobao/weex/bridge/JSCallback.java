// Stand-in for the Weex callback that carries a module's answer back to the page's JavaScript.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
