/*
 * Mutable record of one monitor call, holding an optional screen ID, a name, the report type and
 * an extras map. Every constructor funnels into the four-argument one, filling absent parts with
 * defaults.
 */
package com.gallavio.client.monitor;

import com.gallavio.client.controller.Controller;

import java.util.HashMap;

public class ReportEntry {

    private Controller.ScreenID screen;
    private String name;
    private ReportType type;
    private HashMap<String, String> extras;

    public ReportEntry(Controller.ScreenID screen, String name, ReportType type, HashMap<String, String> extras){
        this.screen = screen;
        this.name = name;
        this.type = type;
        // The map is stored by reference, so later changes to the caller's map show up in the
        // entry.
        this.extras = extras;
    }

    /**
     * The shorter constructors default the screen to null, the name to "" and the extras to null.
     * A missing name therefore reads as an empty string, while a missing screen or extras map
     * reads as null.
     */
    public ReportEntry(Controller.ScreenID screen, ReportType type, HashMap<String, String> extras){
        this(screen,"",type,extras);
    }

    public ReportEntry(String name, ReportType type, HashMap<String, String> extras){
        this(null,name,type,extras);
    }

    public ReportEntry(ReportType type, HashMap<String, String> extras){
        this(null,"",type,extras);
    }

    public ReportEntry(Controller.ScreenID screen, ReportType type){
        this(screen,"",type,null);
    }

    public ReportEntry(String name, ReportType type){
        this(null,name,type,null);
    }

    public Controller.ScreenID getScreen() {
        return screen;
    }

    public void setScreen(Controller.ScreenID screen) {
        this.screen = screen;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ReportType getType() {
        return type;
    }

    public void setType(ReportType type) {
        this.type = type;
    }

    public HashMap<String, String> getExtras() {
        return extras;
    }

    public void setExtras(HashMap<String, String> extras) {
        this.extras = extras;
    }
}
