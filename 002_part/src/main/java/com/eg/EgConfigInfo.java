package com.eg;

/**
 * The configuration of one agent component, known by its name.
 */
public class EgConfigInfo {

    private String component = null;

    public EgConfigInfo(String component) {
        this.component = component;
    }
}
