/*
 * Mutable holder of an id, display name and enabled flag; the adapter shows the name, flips the
 * flag on checkbox clicks and uses the id as the preferences key.
 */
package com.star.compact;

class Entity {

    private int id;
    private String name;
    private boolean enabled;

    Entity(int id, String name, boolean enabled) {
        this.id = id;
        this.name = name;
        this.enabled = enabled;
    }

    protected void setId(int id) {
        this.id = id;
    }

    protected int getId() {
        return this.id;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    protected String getName() {
        return this.name;
    }

    boolean isEnabled() {
        return this.enabled;
    }
}
