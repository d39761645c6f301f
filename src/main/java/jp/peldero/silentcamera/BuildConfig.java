package jp.peldero.silentcamera;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
