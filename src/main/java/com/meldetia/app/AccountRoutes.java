/*
 * Checks account API paths against an allow list: String.matches must match the whole path with
 * any query, so /alipay/orders/<36-char id>/check passes but any extra suffix fails.
 */
package com.meldetia.app;

final class AccountRoutes {
    private AccountRoutes() {}

    static boolean allows(String path) {
        return path.matches("/(config|me|preferences|auth/(register|login|logout|sessions|change-password|revoke-session)|trial|codes/redeem|characters/(current|nickname)|licenses/status|feature-polls/v023(/votes)?(\\?catalog=2)?)|/usage/(heartbeat|forget)|/auth/delete|/alipay/orders(\\?expected_account_id=[a-f0-9-]{36}|/[a-f0-9-]{36}/(app|check|close))?");
    }
}
