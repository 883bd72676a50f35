/* Stand-in for AEM Guides core (com.adobe.fmdita): the Sling home folder the host was started with. */
package com.adobe.fmdita.common;

public class UtilConstants {
    public static final String SLING_HOME = System.getProperty("sling.home");

    private UtilConstants() {
    }
}
