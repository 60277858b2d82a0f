package com.eg;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates as the agent writes them.
 */
public class EgDateInfo {

    /**
     * The current date and time, for example "2026-12-17 23:45:01".
     */
    public String egetDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
