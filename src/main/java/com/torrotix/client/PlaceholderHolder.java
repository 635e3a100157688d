package com.torrotix.client;

/**
 * Declares no fields or methods, so it holds no state and no behavior.
 */
public final class PlaceholderHolder {
}
