package com.alrodor.identity.base.blog;

/**
 * Holds the crypto setup that a face capture may be given (see AESEncrypt). The presenter only
 * keeps it.
 */
public class CryptoManager {
}
