/* Stand-in for AEM Guides core (com.adobe.fmdita): the DITA schema service that native PDF publishing is handed. */
package com.adobe.fmdita.resolver;

public class Schema2JsonUtil {
}
