package com.almetix.eligibilityinquiryclient;

import java.util.List;

/**
 * Request body of the eligibility inquiry and of the eligibility PDF: the provider, the patient
 * and the service types and HCPCS codes to ask about.
 */
public class InquiryBindingModel {
    private String version, providerid, patientid;
    private List<String> servicetypes, hcpcscodes;

    public InquiryBindingModel(String version, String providerid, String patientid,
                               List<String> servicetypes, List<String> hcpcscodes) {
        this.version = version;
        this.providerid = providerid;
        this.patientid = patientid;
        this.servicetypes = servicetypes;
        this.hcpcscodes = hcpcscodes;
    }
}
