package io.pellatro.mapwizesdk.api;

class Label {
    private String text;

    Label(boolean disable, String text, String language) {
        this.text = text;
    }

    String getType() {
        return text;
    }
}
