/*
 * Holds a scene's title and enabled flag. The flag is a boxed Boolean, so it may be null, and
 * unboxing a null flag throws.
 */
package com.taltevel.chatflix.model;

public class Scene {
    String title;
    Boolean isEnabled;

    public Scene(String title, Boolean isEnabled) {
        this.title = title;
        this.isEnabled = isEnabled;
    }

    public String getTitle() {
        return title;
    }

    public Boolean isEnabled() {
        return isEnabled;
    }
}
