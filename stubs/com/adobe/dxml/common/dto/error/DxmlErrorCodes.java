/* Stand-in for AEM Guides (com.adobe.dxml): error codes of the API. */
package com.adobe.dxml.common.dto.error;

public enum DxmlErrorCodes {
    INVALID_REQUEST_PARAMS,
    PATH_NOT_FOUND,
    TECHNICAL_ERROR
}
