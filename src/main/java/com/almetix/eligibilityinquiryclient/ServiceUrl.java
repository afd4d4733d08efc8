/*
 * Collects the server endpoint URLs the client calls, all built by string concatenation on one
 * base address when the class is initialized. Most endpoints sit under the api/ prefix, while the
 * token endpoint and the PDF file directory hang directly off the base. Because these are static
 * finals, changing the system property after the class loads has no effect on them.
 */
package com.almetix.eligibilityinquiryclient;

public class ServiceUrl {

    /**
     * The trailing slash lets the paths below be appended directly. The system property
     * "eligibility.service.url", read once, points the app at another server.
     */
    public static final String REST_SERVICE_URL = System.getProperty("eligibility.service.url", "https://service.example/");
    /**
     * Prefix for the account and eligibility controllers below. An override base address needs its
     * own trailing slash for these joins to form valid paths.
     */
    public static final String REST_SERVICE_API = REST_SERVICE_URL + "api/";

    public static final String PDF_BASEDIR = REST_SERVICE_URL + "files/";
    public static final String VALIDPRODUCTKEY = REST_SERVICE_API + "Eligibility/IsValidProductKey";
    public static final String REGISTER = REST_SERVICE_API + "Account/Register";
    /**
     * Built on the base address rather than the api/ prefix, unlike the account and eligibility
     * calls.
     */
    public static final String TOKEN = REST_SERVICE_URL + "Token";
    public static final String LOGOUT = REST_SERVICE_API + "Account/Logout";
    public static final String PATIENTS = REST_SERVICE_API + "Eligibility/GetPatients";
    public static final String PROVIDERID = REST_SERVICE_API + "Eligibility/GetProviderId";
    public static final String ADDPATIENT = REST_SERVICE_API + "Eligibility/AddPatient";
    public static final String TESTINQUIRY = REST_SERVICE_API + "Eligibility/TestEligibility";
    public static final String INQUIRY = REST_SERVICE_API + "Eligibility/InquiryEligibility";
    public static final String ELIGIBILITYPDF = REST_SERVICE_API + "Eligibility/GetEligibilityPdf";
}
