package com.quadeno.callsmsblocker;

public final class R {
    private R() {
    }
}
