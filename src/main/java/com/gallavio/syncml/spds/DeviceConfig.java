package com.gallavio.syncml.spds;

/**
 * The description of this device given to the server in a sync session: its id, manufacturer,
 * model, software version and whether messages are WBXML encoded.
 */
public class DeviceConfig {

    private String devID;
    private String man;
    private String mod;
    private String swV;
    private boolean wbxml;

    public String getDevID() {
        return devID;
    }

    public void setDevID(String devID) {
        this.devID = devID;
    }

    /** The manufacturer of the device. */
    public String getMan() {
        return man;
    }

    public void setMan(String man) {
        this.man = man;
    }

    /** The model of the device. */
    public String getMod() {
        return mod;
    }

    public void setMod(String mod) {
        this.mod = mod;
    }

    /** The software version of the app. */
    public String getSwV() {
        return swV;
    }

    public void setSwV(String swV) {
        this.swV = swV;
    }

    public void setWBXML(boolean wbxml) {
        this.wbxml = wbxml;
    }

    public boolean isWBXML() {
        return wbxml;
    }

    @Override
    public String toString() {
        return "DeviceConfig[" + devID + ", " + man + ", " + mod + ", " + swV + ", wbxml=" + wbxml + "]";
    }
}
