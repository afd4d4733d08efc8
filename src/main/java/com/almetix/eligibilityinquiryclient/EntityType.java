package com.almetix.eligibilityinquiryclient;

/**
 * A code with its name, as listed from res/xml, and whether it is selected.
 */
public class EntityType {
    public String code;
    public String name;
    public boolean selected;

    public EntityType(String code, String name, Boolean selected) {
        this.code = code;
        this.name = name;
        this.selected = selected;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
