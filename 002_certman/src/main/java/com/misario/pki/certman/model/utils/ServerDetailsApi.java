/*
 * Carries three strings together: a local directory, a version and a system URL.
 */
package com.misario.pki.certman.model.utils;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ServerDetailsApi {
    private String localDir;
    private String version;
    private String systemUrl;
}
