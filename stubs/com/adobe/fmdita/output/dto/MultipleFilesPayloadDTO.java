/* Stand-in for AEM Guides core (com.adobe.fmdita): the files of a multi-file publish request. */
package com.adobe.fmdita.output.dto;

public class MultipleFilesPayloadDTO {
}
