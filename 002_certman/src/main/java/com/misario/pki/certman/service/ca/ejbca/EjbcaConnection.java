/*
 * Lombok generates the getters, the setters and a constructor that takes the service, its port and
 * the end entity data in field order; nothing here opens or checks the connection.
 */
package com.misario.pki.certman.service.ca.ejbca;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.ejbca.core.protocol.ws.client.gen.EjbcaWS;
import org.ejbca.core.protocol.ws.client.gen.EjbcaWSService;
import org.ejbca.core.protocol.ws.client.gen.UserDataVOWS;

/**
 * A cached connection to one EJBCA web service: the service, its port and the end entity used for
 * requests.
 */
@Getter
@Setter
@AllArgsConstructor
public class EjbcaConnection {
    private EjbcaWSService ejbcaWsService;
    private EjbcaWS ejbcaWs;
    private UserDataVOWS userDataVows;
}
