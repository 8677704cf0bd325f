/*
 * Callback whose a() passes the package name to a.a as a package_name pair, then sends it again in
 * a map together with the string app_launch.
 */
package com.mivorio.dev628627.app685498;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

final class FlurryLogger$1 implements com.flurry.android.b {
        @Override
        public final void a() {
            a.a("package_name", "com.mivorio.dev628627.app685498");

            Map<String, String> p = new HashMap<String, String>();
            p.put("package_name", "com.mivorio.dev628627.app685498");
            a.a("app_launch", p);
        }
    }
