package org.obnotix.android.utils;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley queue. When the system property "obnotix.server" names a server
 * (for example http://127.0.0.1:8080), every request goes there instead of the scheme and
 * host that its URL names; unset, URLs go where the code names them.
 */
public class Singleton {

    private static Singleton instance;

    private RequestQueue requestQueue;

    private Singleton(Context context) {
        requestQueue = Volley.newRequestQueue(context, new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String url) {
                String server = System.getProperty("obnotix.server");
                return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
            }
        }));
    }

    public static void init(Context context) {
        instance = new Singleton(context.getApplicationContext());
    }

    public static Singleton getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
