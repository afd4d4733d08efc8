/*
 * Pins the name and value pairs that ErrorHandling builds. CheckHttpErrors is tested on HTML
 * pages, ModelState lists, exception bodies and ordinary answers. CheckInquiryError is tested on
 * EligibilityBenefit JSON carried as a string in strJson. Inquiry answers are written with single
 * quotes for readability and turned into JSON by swapping in double quotes. The helpers build
 * segments, errors and loops in the shape the service uses.
 */
package com.almetix.eligibilityinquiryclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorHandlingTest {
    /**
     * Expected values use the platform line separator, the one the joined lines are expected to
     * carry.
     */
    private static final String NL = System.lineSeparator();

    /** An inquiry answer of the given type and content, as the service wraps it in strJson. */
    private static BasicNameValuePair inquiry(String type, String content) throws Exception {
        // content is spliced right after @type, so it must be empty or start with a comma.
        String answer = "{'EligibilityBenefit':[{'@type':'" + type + "'" + content + "}]}";
        // The answer goes in as a string value, so JSONObject escapes its quotes inside strJson.
        return ErrorHandling.CheckInquiryError(new JSONObject().put("strJson", answer.replace('\'', '"')).toString());
    }

    private static String segment(String id, String element, String text) {
        // Builds a segment with one element whose id and name are both element, which is expected
        // back as element : text.
        return "{'@id':'" + id + "','Element':[{'@id':'" + element + "','@name':'" + element + "','#text':'" + text + "'}]}";
    }

    private static String error(String type, String content) {
        // Builds an Error entry of the given type, meant to be spliced into a benefit after its
        // @type.
        return ",'Error':[{'@type':'" + type + "'" + content + "}]";
    }

    private static void assertPair(String name, String value, BasicNameValuePair pair) {
        assertEquals(name, pair.getName());
        assertEquals(value, pair.getValue());
    }

    @Test
    public void httpErrorsBecomeNameAndDetails() {
        // A body starting with a doctype is reported as HTTP Status Error, with the doctype line
        // dropped from the value.
        BasicNameValuePair page = ErrorHandling.CheckHttpErrors("<!DOCTYPE html>\n<html><body>Gone</body></html>");
        assertPair("HTTP Status Error", "<html><body>Gone</body></html>", page);
        // Each ModelState message is expected after a line separator, whether its key is empty or
        // model.Email.
        assertPair("The request is invalid.", NL + "one" + NL + "two",
                ErrorHandling.CheckHttpErrors("{\"Message\":\"The request is invalid.\",\"ModelState\":{\"\":[\"one\",\"two\"]}}"));
        assertPair("The request is invalid.", NL + "The Email field is required.",
                ErrorHandling.CheckHttpErrors("{\"Message\":\"The request is invalid.\",\"ModelState\":{\"model.Email\":[\"The Email field is required.\"]}}"));
        // Exception bodies give two labelled lines, each ending in a separator.
        assertPair("An error has occurred.", "Exception Message: boom" + NL + "Exception Type: java.io.IOException" + NL,
                ErrorHandling.CheckHttpErrors("{\"Message\":\"An error has occurred.\",\"ExceptionMessage\":\"boom\",\"ExceptionType\":\"java.io.IOException\"}"));
        // A strJson answer and a bare JSON string, such as a new patient id, are not errors.
        assertNull(ErrorHandling.CheckHttpErrors("{\"strJson\":\"{}\"}"));
        assertNull(ErrorHandling.CheckHttpErrors("\"5d2c7a4e-0000-4000-8000-000000000001\""));
    }

    @Test
    public void acknowledgementErrorsListTheirSegments() throws Exception {
        String ik5 = "{'@LoopId':'2000','Segment':[" + segment("IK5", "IK501", "R") + "]}";
        String ik3 = "{'@LoopId':'2100','Segment':[" + segment("IK3", "IK301", "DTP") + "]}";
        String ik4 = "{'@LoopId':'2100','Loop':[{'@LoopId':'2110','Segment':[" + segment("IK4", "IK401", "E0465") + "]}]}";
        // IK3 sits inside a 2000 loop and IK4 deeper still inside 2110, so the segments are only
        // found by searching nested loops.
        String loops = ",'Loop':[" + ik5 + ",{'@LoopId':'2000','Loop':[" + ik3 + "," + ik4 + "]}]";
        // Ack999 lists each element as id : text, with a blank line between segments and one
        // separator at the end.
        assertPair("Functional Acknowledgment", "IK501 : R" + NL + NL + "IK301 : DTP" + NL + NL + "IK401 : E0465" + NL,
                inquiry("ResponseError", error("Ack999", loops)));
        // With no loops, the value is a fixed not-found text.
        assertPair("Functional Acknowledgement", "Not Found the IK3/IK4/IK5 Segment", inquiry("ResponseError", error("Ack999", "")));

        // TechAck reads TA1 segments placed directly on the error, with no loops.
        assertPair("Interchange Acknowledgement", "TA104 : R" + NL,
                inquiry("ResponseError", error("TechAck", ",'Segment':[" + segment("TA1", "TA104", "R") + "]")));
        assertPair("Interchange Acknowledgement", "Not Found the TA1/TA3 Segment", inquiry("ResponseError", error("TechAck", "")));
        assertPair("Invalid Inquiry", "AAA03 : 75" + NL,
                inquiry("ResponseError", error("InvalidRequest", ",'Segment':[" + segment("AAA", "AAA03", "75") + "]")));
        // An unknown error type is named inside the value.
        assertPair("Invalid Error Type", "Found the invalid error type 'Other'...", inquiry("ResponseError", error("Other", "")));
    }

    @Test
    public void rejectionsAndApplicationErrorsGiveTheirStatus() throws Exception {
        // A rejection is named by its status code and takes its Message as the value, or an empty
        // value when Message is missing.
        assertPair("Patient Not Found", "No such patient",
                inquiry("ResponseReject", ",'Status':{'@code':'Patient Not Found','Message':'No such patient'}"));
        assertPair("Patient Not Found", "", inquiry("ResponseReject", ",'Status':{'@code':'Patient Not Found'}"));
        assertPair("Invalid Response Rejection Code", "No Status Code", inquiry("ResponseReject", ""));
        // ApplicationError with ERROR takes Message as the name and Trace as the value; with
        // EXCEPTION the value stays empty.
        assertPair("Database down", "at Service.Inquire",
                inquiry("ApplicationError", ",'Status':{'@code':'ERROR','Message':'Database down','Trace':'at Service.Inquire'}"));
        assertPair("Timed out", "", inquiry("ApplicationError", ",'Status':{'@code':'EXCEPTION','Message':'Timed out'}"));
        // Any other application status code is reported by name.
        assertPair("Invalid Application Error", "Found the invalid status code 'WARN'...",
                inquiry("ApplicationError", ",'Status':{'@code':'WARN'}"));
        // A plain Response is not an error.
        assertNull(inquiry("Response", ",'HierarchicalLoop':[]"));
    }
}
