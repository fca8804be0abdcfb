/*
 * A map filled once, in the constructor, with three strings from the certificate: the subject and
 * issuer names in X.500 form and the serial number in decimal.
 */
package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

/**
 * Details of a signing certificate: its subject, its issuer and its serial number.
 */
final class CertificateHolder extends HashMap<String, Object> {

    CertificateHolder(X509Certificate certificate) {
        put("", certificate.getSubjectX500Principal().getName());
        put("", certificate.getIssuerX500Principal().getName());
        put("", certificate.getSerialNumber().toString());
    }
}
