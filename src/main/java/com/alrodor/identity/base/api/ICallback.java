package com.alrodor.identity.base.api;

/**
 * Marker for the callbacks that an algorithm service reports through.
 */
public interface ICallback {
}
