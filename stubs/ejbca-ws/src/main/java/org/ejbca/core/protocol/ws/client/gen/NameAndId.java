// Stand-in for the EJBCA server's web service: a profile or CA as the service lists it.
package org.ejbca.core.protocol.ws.client.gen;

public class NameAndId {

    private final String name;
    private final int id;

    /**
     * Package-private with no setters, unlike the generated JAXB class with its public constructor
     * and setters.
     */
    NameAndId(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }
}
