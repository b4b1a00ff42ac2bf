package com.aliyun.verifyintl;

public final class R {
  private R() {}
}
