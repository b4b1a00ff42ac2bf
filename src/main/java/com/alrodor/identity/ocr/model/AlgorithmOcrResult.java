/*
 * Holds a text-recognition response: an integer cost plus result items, each pairing a float
 * confidence and a label with a list of x/y points.
 */
package com.alrodor.identity.ocr.model;

import java.util.List;

/**
 * 文字识别结果结构
 */
public class AlgorithmOcrResult {
    public int cost;
    public List<AlgorithmOcrItem> results;

    public static class AlgorithmOcrItem {
        public float conf;
        public String label;
        public List<AlgorithmOcrItemPoint> points;
    }

    public static class AlgorithmOcrItemPoint {
        public float x;
        public float y;
    }
}
