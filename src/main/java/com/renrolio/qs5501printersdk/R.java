package com.renrolio.qs5501printersdk;

public final class R {
    private R() {
    }
}
