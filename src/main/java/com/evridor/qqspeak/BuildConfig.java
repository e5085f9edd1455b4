package com.evridor.qqspeak;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
