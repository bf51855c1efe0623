/*
 * Stores one uploaded script as a MongoDB document in the scripts collection, with its text, type,
 * uploader, upload time and a hash. Static tables map each supported type to a file extension and
 * to a default processor command, and getFullFileName builds a file name from them. In JSON,
 * uploadedAt and uploadedByUserId are read from input but never written out, while scriptHash and
 * the file name are left out entirely.
 */
package com.misario.pki.certman.model.script;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "scripts")
@AllArgsConstructor
@NoArgsConstructor
public class Script {
    public static final String SCRIPT_TYPE_POWERSHELL = "PowerShell";
    public static final String SCRIPT_TYPE_SHELL = "Shell";
    public static final Set<String> SCRIPT_TYPES = Set.of(SCRIPT_TYPE_POWERSHELL, SCRIPT_TYPE_SHELL);
    public static final Map<String, String> SCRIPT_TYPE_EXTENSIONS = Map.of(SCRIPT_TYPE_POWERSHELL, "ps1",
                                                                            SCRIPT_TYPE_SHELL, "sh");
    public static final Map<String, String> DEFAULT_SCRIPT_PROCESSORS = Map.of(SCRIPT_TYPE_POWERSHELL, "powershell.exe",
                                                                               SCRIPT_TYPE_SHELL, "sh");
    /**
     * Built from a Set.of, whose iteration order is unspecified, so the two names may appear in
     * either order.
     */
    public static final String ACCEPTABLE_SCRIPT_LIST = String.join(", ", SCRIPT_TYPES);

    @Id
    @Getter
    @Setter
    private String id;

    @Getter
    @Setter
    private String name;

    @Getter
    @Setter
    private String description;

    @Getter
    @Setter
    private String type;

    @Getter
    @Setter
    private String script;

    @Getter
    @Setter
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private Instant uploadedAt;

    @Getter
    @Setter
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String uploadedByUserId;

    @Getter
    @Setter
    @JsonIgnore
    private String scriptHash;

    @JsonIgnore
    public String getFullFileName() {
        // Joins the id with the extension for the type: id "a1" with type "Shell" gives "a1.sh",
        // and a type not in the table gives "a1.unknown".
        return getId() + "." + SCRIPT_TYPE_EXTENSIONS.getOrDefault(getType(), "unknown");
    }
}
