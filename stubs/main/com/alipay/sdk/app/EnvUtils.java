/*
 * Stand-in for the Alipay SDK's environment switch (a billing service that is not rebuilt here).
 * It only records which environment the caller chose.
 */
package com.alipay.sdk.app;

public final class EnvUtils {
    public enum EnvEnum { ONLINE, SANDBOX }

    private static volatile EnvEnum env = EnvEnum.ONLINE;

    private EnvUtils() {}

    public static void setEnv(EnvEnum value) { env = value; }
}
