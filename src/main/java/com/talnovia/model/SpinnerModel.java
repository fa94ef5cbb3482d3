package com.talnovia.model;

/**
 * One product field: its key (field group), the chosen value's name, the field id and the value id.
 */
public class SpinnerModel {

    private String key;
    private String name;
    private String id;
    private String valueId;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValueId() {
        return valueId;
    }

    public void setValueId(String valueId) {
        this.valueId = valueId;
    }
}
