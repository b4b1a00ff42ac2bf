/*
 * A single public field that wraps an IDCardOcrResult; nothing here fills it or checks it.
 */
package com.alrodor.identity.platform.api;

import com.alrodor.identity.platform.model.IDCardOcrResult;

/**
 * The document data of a verification, from the OCR scan or the passport chip.
 */
public class IdentityOcrInfo {
    public IDCardOcrResult ocrResult;
}
