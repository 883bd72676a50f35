/* Stand-in for AEM Guides core (com.adobe.fmdita): output types. */
package com.adobe.fmdita.output;

public enum OutputType {
    PDF
}
