package io.pellatro.mapwizesdk.api;

import java.util.List;

/**
 * Named campus with its levels; the list is stored as passed, not copied.
 */
public class Campus {
    private String name;
    private List<LevelInfo> levels;

    public Campus(String name, List<LevelInfo> levels) {
        this.name = name;
        this.levels = levels;
    }


    /**
     * Display data for one level; the level number is kept as a string.
     */
    public static class LevelInfo {
        private String name;
        private String shortName;
        private String number;

        public LevelInfo(String name, String shortName, String number, List<String> aliases) {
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

    public List<LevelInfo> getLevels() {
        return levels;
    }

    public String getName() {
        return name;
    }
}
