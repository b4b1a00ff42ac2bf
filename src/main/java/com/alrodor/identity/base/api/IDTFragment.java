package com.alrodor.identity.base.api;

/**
 * A screen that a presenter is attached to.
 */
public interface IDTFragment {
}
