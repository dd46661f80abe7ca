/*
 * Plain holder of a server error's name and its field errors, set once by the constructors and
 * read through getters; nothing here parses or validates them.
 */
package io.pellatro.mapwizesdk.api;

import java.util.List;

/**
 * An error answered by the server, with one entry per rejected field; the list is stored as
 * passed, not copied.
 */
public class ApiError {
    private String name;
    /**
     * The field errors live under the name levels, and getFieldErrors returns them.
     */
    private List<FieldError> levels;

    public ApiError(String name, List<FieldError> levels) {
        this.name = name;
        this.levels = levels;
    }


    /**
     * One rejected field: name holds the message, shortName the field and number the error code.
     */
    public static class FieldError {
        private String name;
        private String shortName;
        private String number;

        public FieldError(String name, String shortName, String number, List<String> aliases) {
            this.name = name;
            this.shortName = shortName;
            this.number = number;
        }

        public String getNumber() {
            return number;
        }

        public String getShortName() {
            return shortName;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Changes made through the returned list show up in this object, because both share one list.
     */
    public List<FieldError> getFieldErrors() {
        return levels;
    }

    public String getName() {
        return name;
    }
}
