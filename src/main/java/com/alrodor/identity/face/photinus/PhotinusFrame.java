package com.alrodor.identity.face.photinus;

/**
 * A Frame paired with its own FrameMetadata, created with default values in the constructor.
 */
public class PhotinusFrame extends Frame{
  public FrameMetadata metadata;

  public PhotinusFrame(byte[] data) {
    super(data);
    this.metadata = new FrameMetadata();
  }
}
