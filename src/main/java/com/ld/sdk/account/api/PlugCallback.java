/*
 * Single-method hook, so the host may pass a lambda such as results::add.
 */
package com.ld.sdk.account.api;

/**
 * Told once per checkPlug when plugin loading has finished.
 */
public interface PlugCallback {

    void callback(boolean result);
}
