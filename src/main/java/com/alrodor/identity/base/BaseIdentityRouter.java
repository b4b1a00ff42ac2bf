package com.alrodor.identity.base;

import java.util.List;

/**
 * A module that names the model files it needs.
 */
public interface BaseIdentityRouter {

    List<String> getModel();
}
