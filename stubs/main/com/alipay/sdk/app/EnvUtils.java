/*
 * Stand-in for the Alipay SDK's environment switch (a billing service that is not rebuilt here).
 * The stand-in cashier has one environment, so the choice changes nothing.
 */
package com.alipay.sdk.app;

public final class EnvUtils {
    public enum EnvEnum { ONLINE }

    private EnvUtils() {}

    public static void setEnv(EnvEnum value) {}
}
