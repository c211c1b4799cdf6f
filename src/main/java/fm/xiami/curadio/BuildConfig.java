package fm.xiami.curadio;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
