package com.alrodor.identity.base.api;

/**
 * Marker for the views that a step's presenter drives.
 */
public interface IDTUICallBack {
}
