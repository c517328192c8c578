/*
 * The environment an account belongs to, written as its value string in parcels and storage.
 */
package com.telravik.mobile.auth.environment;

public enum EnvironmentType {
    PRODUCTION("production"),
    INTERNAL("internal");

    private final String value;

    EnvironmentType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return the type with this value, or null when none has it
     */
    public static EnvironmentType fromString(String value) {
        for (EnvironmentType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
