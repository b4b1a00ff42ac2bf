/*
 * Holds one image buffer and a rotation, which the constructor leaves at 0.
 */
package com.alrodor.identity.face.photinus;

public class Frame {
  //图像数据
  public byte[] data;
  //图像方向
  public int rotation;

  public Frame(byte[] data) {
    this.data = data;
  }
}
