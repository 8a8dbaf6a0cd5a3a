package com.lornerel.lib.nginxserver;

public final class R {
    private R() {
    }

}
