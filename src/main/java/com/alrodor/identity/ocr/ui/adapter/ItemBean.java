/*
 * Plain holder of one row's label and value, both public and mutable.
 */
package com.alrodor.identity.ocr.ui.adapter;

/**
 * One labelled field of a result page: key is the label, value what is shown and edited.
 */
public class ItemBean {
    public String key;
    public String value;

    public ItemBean(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
