package com.evsanor.thetelegramhomebuyersguide.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
