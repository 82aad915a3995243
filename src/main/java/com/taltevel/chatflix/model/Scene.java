package com.taltevel.chatflix.model;

public class Scene {
    String title;
    /**
     * Boxed Boolean, so it may be null. Unboxing it in a condition would then throw.
     */
    Boolean isEnabled;

    public Scene(String title, Boolean isEnable) {
        this.title = title;
        this.isEnabled = isEnable;
    }

    public String getTitle() {
        return title;
    }

    public Boolean isEnabled() {
        return isEnabled;
    }
}
