package com.gallavio.androidsdk;

public final class R {
}
