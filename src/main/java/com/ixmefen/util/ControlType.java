package com.ixmefen.util;

public enum ControlType {
    BUTTON("button"),
    TEXTAREA("textarea"),
    TEXT("text"),
    PASSWORD("password"),
    RADIO("radio"),
    CHECKBOX("checkbox"),
    SUBMIT("submit"),
    RESET("reset"),
    IMAGE("image"),
    SELECT("select"),
    FILE("file");

    private final String type;

    private ControlType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Exact, case-sensitive match on the lowercase type. Returns null for unknown or null input.
     */
    public static ControlType controlTypeFromString(String type) {
        for (final ControlType controlType : values()) {
            if (controlType.type.equals(type)) {
                return controlType;
            }
        }
        return null;
    }

    /**
     * Checks if the control type represents a control that the user can actually type data into.
     * @return true if the control represents something the user can type text into, otherwise false.
     */
    public boolean isUserInput() {
        // FILE counts as typed input. SELECT, RADIO and CHECKBOX do not.
        switch (this) {
            case TEXTAREA:
            case TEXT:
            case PASSWORD:
            case FILE:
                return true;
            default:
                return false;

        }
    }
}
