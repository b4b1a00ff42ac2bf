package com.alrodor.identity.face.photinus;

/**
 * accuracy starts at -2 and light value at -1 until assigned; EXIF fields start null.
 */
public class FrameMetadata{
  public int accuracy = -2;
  // Ambient Light Sensor
  public float lightSensorValue = -1f;

  public float cameraHorizontalViewAngle;
  public float cameraVerticalViewAngle;

  public Float exifExposureTime;  //unit:s
  public Float exifFNumber;   //f number
  public Float exifISOSpeed;   //gain
  public Float exifBrightnessValue;   //亮度
}
