package com.meldetia.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.meldetia.app.cntest";
    public static final String BUILD_TYPE = "cnTest";
    public static final int VERSION_CODE = 338;
    public static final String VERSION_NAME = "0.3.4";
    public static final String ACCOUNT_API_PREFIX = "/cn-test/api/v1";
    public static final String PAYMENT_ORIGIN = "https://app.appservice.example";
    public static final String PAYMENT_ENV = "sandbox";
    public static final boolean USB_SANDBOX = false;
    public static final String ALIPAY_ENV = "live";
    public static final boolean GLOBAL_ACCOUNT = false;
    public static final boolean CN_ACCOUNT = true;
    public static final String FRONTEND_PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAvCwHb6xd5ZkAskGM/RkWrdCTFlGVmV6Y3AKCKkRa5tu3JvCrO+mMvankfTe6HbBRrvISLNd/BzBLXueeGfSNMEhMw6XwFTe1Qfy+dFCp9Wvq8nM4EU2tA7WVNSvVfcgTKKLXy8eiDw30RaIveSz1Z2ici1tu1sZRdgLQN3iH+Ay7ZruOv/0pZN/128XxCxNWxuywFeYv/0wxUT+5dh9swi1SN3t17FKqTTZsGpkMQPHp7cEopqHY8CbrJm6SXl37NYQKBK2/P+Zh/BiykcYYjUofnypEQWAzj1YHx1hqMQswFRVOnMaIYNN2Hg9SnYd7jRGAErEXPhN/kKvVbu1m5IOdN+E73uHEnr/gwZkzdqBOQduCKoOPoOEYLzAPOLNEF+fakkFjgutsmzxcVfWFJfoL2Ad6UjPnZvBySLEtKLNuTeLHK1Lx6E95DZAgslkFFFEENox+qsbEGswdGhom0+oXJ4zG7vLIAhi5pnL3JVxzIp3tHZKsbwMBWJpfpu8rAgMBAAE=";
}
