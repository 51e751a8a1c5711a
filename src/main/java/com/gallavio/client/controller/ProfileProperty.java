/*
 * Describes a profile field. The Property enum gives each field a default editability and a
 * sensitivity flag. A ProfileProperty instance pairs one field with a hint, a value and its own
 * state, which may differ from that default.
 */
package com.gallavio.client.controller;

public class ProfileProperty {

    public static enum State {
        EDITABLE,           // can be changed / saved by user
        UNEDITABLE
    }

    public static enum Property {
        //includes the default state and sensitivity attribute

        USERID(State.UNEDITABLE, false),
        FIRSTNAME(State.EDITABLE, false),
        LASTNAME(State.EDITABLE, false),
        PHONENUMBER(State.EDITABLE, true),
        EMAIL(State.EDITABLE, true);

        private final State state;

        public State getDefaultState() {
            return state;
        }

        public boolean isSensitive() {
            return sensitive;
        }

        private final boolean sensitive;

        /**
         * Each constant passes its default state and sensitivity here. Of the constants, only
         * PHONENUMBER and EMAIL are marked sensitive.
         */
        Property(State state, boolean sensitive) {
            this.state = state;
            this.sensitive = sensitive;
        }
    }

    public ProfileProperty(Property property, String hint, String value, State state) {
        this.property = property;
        this.hint = hint;
        this.value = value;
        this.state = state;
    }

    private Property property;
    private String hint;
    private String value;
    private State state;

    public Property getProperty() { return property; }
    public String getValue() { return value; }
    public String getHint() { return hint; }
    /**
     * Uses the state given to the constructor, not the enum default, while sensitivity always
     * comes from the enum.
     */
    public boolean isEditable() { return state == State.EDITABLE; }
    public boolean isSensitive() { return property.isSensitive(); }

}
