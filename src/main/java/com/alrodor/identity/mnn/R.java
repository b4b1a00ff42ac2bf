package com.alrodor.identity.mnn;

public final class R {
    private R() {
    }
}
