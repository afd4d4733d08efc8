/*
 * Turns server response text into one name/value pair that describes an error, or carries a
 * payload, for the caller to show. CheckEligibilityErrors reads the "strJson" field and, when that
 * fails, hands the raw text to CheckInquiryError. That method reads the same field again, wraps it
 * in a JsonParseUtil and passes it to the parser overload, which inspects the EligibilityBenefit
 * type. CheckHttpErrors separately handles HTML error pages and JSON error bodies that carry a
 * "Message" field. All methods are static and share no state; a null result means nothing could be
 * extracted, and JSON parse failures are swallowed rather than thrown.
 */
package com.almetix.eligibilityinquiryclient;

import java.util.Iterator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class contained the error handling method which is used for handling the error resulted from the transaction.
 * 该类包含了错误处理方法，该方法用于处理事务引起的错误。
 */
public class ErrorHandling {

    /**
     * Extracts the "strJson" payload of an eligibility response, or falls back to the inquiry error check.
     * @param response the response
     * @return the basic name value pair
     */
    protected static BasicNameValuePair CheckEligibilityErrors(String response){
        BasicNameValuePair errorMessage=null;
        try {
            // On success the pair is named "JsonString" and holds the payload, so callers tell a
            // payload from an error by the pair's name.
            JSONObject jsonObj = new JSONObject(response);
            String responseJson = jsonObj.getString("strJson");
            if (responseJson!=null) {
                errorMessage = new BasicNameValuePair("JsonString", responseJson);
            }
        } catch (JSONException e1) {
            //check inquiry error
            errorMessage =CheckInquiryError(response);
        }

        // Returns either the payload pair or whatever CheckInquiryError produced; when the text is
        // not JSON or lacks "strJson", that fallback fails its own getString too and yields null.
        return errorMessage;
    }

    /**
     * Builds an error pair from an HTML error page or a JSON error body; null if none could be read.
     * @param response the response
     * @return the basic name value pair
     */
    protected static BasicNameValuePair CheckHttpErrors(String response){
        BasicNameValuePair errorMessage=null;

        // Removing every character above 0x7F lets the prefix test below match even when the page
        // begins with a non-ASCII mark such as a byte-order mark; it also drops any non-ASCII text
        // from the details shown later.
        response = response.replaceAll("[^\\x00-\\x7F]", "");
        if (response.startsWith("<!DOCTYPE html")) {
            //really custom error
            int index=response.indexOf("<html");
            // The doctype is cut off so the details start at the html element; the "HTTP Status
            // Error" name is the value ErrorPageActivity tests for when it renders the page as
            // markup.
            errorMessage = new BasicNameValuePair("HTTP Status Error", response.substring(index));
        }else{
            try {
                JSONObject jsonObj = new JSONObject(response);
                // getString throws when "Message" is absent, which lands in the empty catch below
                // and leaves the result null.
                String message = jsonObj.getString("Message");
                JSONObject modelState = jsonObj.optJSONObject("ModelState");
                // Without a ModelState object the body is read as an exception report.
                if (modelState==null){
                    String exceptionMessage = jsonObj.optString("ExceptionMessage");
                    if (exceptionMessage!=null){
                        // optString gives an empty string for a missing key, so when
                        // "ExceptionMessage" is absent this line is still written, as "Exception
                        // Message: " with nothing after it.
                        String errorDetails="Exception Message: "+exceptionMessage+System.getProperty("line.separator");
                        exceptionMessage = jsonObj.optString("ExceptionType");
                        // Later fields are appended only when non-empty; e.g. {"Message":"An error
                        // has occurred.","ExceptionMessage":"x","ExceptionType":"T"} gives name
                        // "An error has occurred." and value "Exception Message: x", a separator,
                        // "Exception Type: T", and a closing separator.
                        if (!exceptionMessage.isEmpty()){
                            errorDetails+="Exception Type: "+exceptionMessage+System.getProperty("line.separator");
                        }
                        exceptionMessage = jsonObj.optString("StackTrace");
                        if (!exceptionMessage.isEmpty()){
                            errorDetails+="Stack Trace: "+exceptionMessage+System.getProperty("line.separator");
                        }
                        exceptionMessage = jsonObj.optString("InnerException");
                        if (!exceptionMessage.isEmpty()){
                            errorDetails+="Inner Exception: "+exceptionMessage+System.getProperty("line.separator");
                        }
                        errorMessage = new BasicNameValuePair(message, errorDetails);
                    }
                }
                else{
                    // ModelState maps each field name to an array of messages; each message is
                    // appended after its own line separator, so {"a":["m1","m2"]} gives "\nm1\nm2"
                    // where the separator is "\n". Field names are not included, and fields follow
                    // the order keys() returns.
                    String data = "";
                    for (Iterator<String> keys = modelState.keys(); keys.hasNext(); ) {
                        // getJSONArray throws if a field holds anything other than an array, which
                        // sends the whole result to the empty catch and returns null.
                        JSONArray jsonArray=modelState.getJSONArray(keys.next());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            data+=System.getProperty("line.separator");
                            data+=jsonArray.getString(i);
                        }
                    }
                    errorMessage = new BasicNameValuePair(message, data);
                }
            } catch (JSONException e1) {
            }
        }

        return errorMessage;
    }

    /**
     * Parses the "strJson" payload of a response and checks it for inquiry errors.
     * @param string the string
     * @return the basic name value pair
     */
    protected static BasicNameValuePair CheckInquiryError(String string) {
        BasicNameValuePair errorMessage = null;
        try {
            JSONObject jsonObj = new JSONObject(string);
            String responseJson = jsonObj.getString("strJson");
            // The "strJson" value is itself JSON text, so JsonParseUtil parses it a second time
            // before it is inspected.
            JsonParseUtil parser = new JsonParseUtil(responseJson);
            errorMessage = CheckInquiryError(parser);
        } catch (JSONException e1) {
        }
        // Null when the text is not JSON, has no "strJson", or the parsed payload shows no error.
        return errorMessage;
    }

    /**
     * Checks a parsed eligibility benefit document for error, rejection or application error content.
     * @param parser the parser
     * @return the basic name value pair, or null when no error was found
     */
    protected static BasicNameValuePair CheckInquiryError(JsonParseUtil parser) {
        // Results accumulate only in the Ack999 branch; every other error branch returns directly.
        BasicNameValuePair errorMessage = null;
        String element;
        try {
            List<JSONObject> elementNodes = parser.GetNodes("EligibilityBenefit");
            // Only the first EligibilityBenefit node decides the outcome.
            JSONObject elementNode = elementNodes.get(0);
            // Dispatch on "@type": "Response" and "Request" leave the result null, meaning no
            // error; ResponseError, ResponseReject and ApplicationError build a pair; any other
            // type also returns null.
            element = elementNode.getString("@type");
            if ("Response".equals(element)) { //good
            }
            else if ("Request".equals(element)) {
                // "{\"EligibilityBenefit\":[{\"@type\":\"Request\",\"Response\":[]}]}"
            }
            else if ("ResponseError".equals(element)) {
                /*
{"EligibilityBenefit":[{"@type":"ResponseError","Request":[],"Error":[{"@type":"Ack999","Loop":[{"@LoopId":"2000","Segment":[{"@id":"IK5","AK502":"C","AK503":"5","AK504":"8"}]},{"@LoopId":"2000","Loop":[{"@LoopId":"2100","Segment":[{"@id":"IK3","AK301":"DTP","AK302":"187","AK303":"DTP*303*RD8*20140841","AK304":"8","AK309":"3"}]},{"@LoopId":"2100","Loop":[{"@LoopId":"2110","Segment":[{"@id":"IK4","AK401":"E0465","AK402":"08","AK404":"8"}]}]}]}]}]}
                 */
                /*
{"EligibilityBenefit":[{"@type":"ResponseError","Request":[],"Error":[{"@type":"TechAck","Segment":[{"@id":"TA1","TA102":"161130","TA103":"2323","TA104":"R","TA105":"006"}]}]}]}
                 */
                JSONObject jsonObject = parser.GetNodes("EligibilityBenefit::Error").get(0);
                // The first Error node's "@type" picks the acknowledgment kind shown in the
                // samples above: Ack999, TechAck, or InvalidRequest/Invalid.
                element = jsonObject.getString("@type");
                if ("Ack999".equals(element)) {
                    // Each node returned for the IK5 path becomes one line, and the lines are
                    // joined with the system line separator under one shared name.
                    elementNodes = parser.GetNodes("EligibilityBenefit::Error::Loop@LoopId=2000::Segment@id=IK5");
                    if (elementNodes != null && elementNodes.size() > 0) {
                        for (int i = 0; i < elementNodes.size(); i++) {
                            elementNode = elementNodes.get(i);
                            if (errorMessage != null) {
                                // A new pair is built on each pass because BasicNameValuePair has
                                // no setters; the previous value is carried forward as the prefix.
                                errorMessage= new BasicNameValuePair("Functional Acknowledgment", errorMessage.getValue()+System.getProperty("line.separator")+JsonParseUtil.GetElementNodesToString(elementNode));
                            } else {
                                errorMessage= new BasicNameValuePair("Functional Acknowledgment", JsonParseUtil.GetElementNodesToString(elementNode));
                            }
                        }
                    }
                    else{
                        // When no IK5 node exists, this placeholder is set, and any IK3 or IK4
                        // lines found later are appended after it under the name "Functional
                        // Acknowledgment".
                        errorMessage= new BasicNameValuePair("Functional Acknowledgement", "Not Found the IK3/IK4/IK5 Segment");
                    }
                    //2100
                    elementNodes = parser.GetNodes("EligibilityBenefit::Error::Loop@LoopId=2000::Loop@LoopId=2100::Segment@id=IK3");
                    // IK3 lines follow the IK5 lines, and IK4 lines come last, so the Ack999
                    // sample above yields three lines in that order.
                    if (elementNodes != null && elementNodes.size() > 0) {
                        for (int i = 0; i < elementNodes.size(); i++) {
                            elementNode = elementNodes.get(i);
                            if (errorMessage != null) {
                                errorMessage= new BasicNameValuePair("Functional Acknowledgment", errorMessage.getValue() + System.getProperty("line.separator") + JsonParseUtil.GetElementNodesToString(elementNode));
                            } else {
                                errorMessage= new BasicNameValuePair("Functional Acknowledgment", JsonParseUtil.GetElementNodesToString(elementNode));
                            }
                        }
                    }
                    //2110
                    elementNodes = parser.GetNodes("EligibilityBenefit::Error::Loop@LoopId=2000::Loop@LoopId=2100::Loop@LoopId=2110::Segment@id=IK4");
                    if (elementNodes != null && elementNodes.size() > 0) {
                        for (int i = 0; i < elementNodes.size(); i++) {
                            elementNode = elementNodes.get(i);
                            if (errorMessage != null) {
                                errorMessage= new BasicNameValuePair("Functional Acknowledgment",errorMessage.getValue() + System.getProperty("line.separator")+JsonParseUtil.GetElementNodesToString(elementNode));
                            } else {
                                errorMessage= new BasicNameValuePair("Functional Acknowledgment",JsonParseUtil.GetElementNodesToString(elementNode));
                            }
                        }
                    }
                }
                else if ("TechAck".equals(element)) {
                    //TA1
                    elementNodes = parser.GetNodes("EligibilityBenefit::Error::Segment@id=TA1");
                    if (elementNodes != null && elementNodes.size() > 0) {
                        elementNode = elementNodes.get(0);
                        // Only the first TA1 node is reported; TA3 is tried only when there is no
                        // TA1, and a placeholder is returned when neither is present.
                        return new BasicNameValuePair("Interchange Acknowledgement", JsonParseUtil.GetElementNodesToString(elementNode));
                    }else {
                        //TA3
                        elementNodes = parser.GetNodes("EligibilityBenefit::Error::Segment@id=TA3");
                        if (elementNodes != null && elementNodes.size() > 0) {
                            elementNode = elementNodes.get(0);
                            return new BasicNameValuePair("Interchange Acknowledgement", JsonParseUtil.GetElementNodesToString(elementNode));
                        }else {
                            return new BasicNameValuePair("Interchange Acknowledgement", "Not Found the TA1/TA3 Segment");
                        }
                   }
                }
                else if ("InvalidRequest".equals(element) || "Invalid".equals(element)) {
                        /*
{"EligibilityBenefit":[{"@type":"ResponseError","Request":[],"Error":[{"@type":"InvalidRequest","Segment":[{"@id":"AAA","AAA01":"N","AAA03":"75","AAA04":"C"}]}]}]}
                         */
                    elementNodes = parser.GetNodes("EligibilityBenefit::Error::Segment@id=AAA");
                    // Only the first AAA node is reported, as in the InvalidRequest sample above.
                    if (elementNodes != null && elementNodes.size() > 0) {
                        elementNode = elementNodes.get(0);
                        return new BasicNameValuePair("Invalid Inquiry", JsonParseUtil.GetElementNodesToString(elementNode));
                    }else{
                        return new BasicNameValuePair("Invalid Inquiry", "Not Found the AAA Segment");
                    }
                }
                else{
                    // An unrecognised error type returns at once with the type echoed, e.g. "Found
                    // the invalid error type 'Foo'...".
                    return new BasicNameValuePair("Invalid Error Type", String.format("Found the invalid error type '%s'...", element));
                }
            } else if ("ResponseReject".equals(element)) {
                elementNodes = parser.GetNodes("EligibilityBenefit::Status");
                if (elementNodes != null && elementNodes.size() > 0) {
                    elementNode = elementNodes.get(0);
                    // The status "@code" becomes the pair name and its "Message" the value;
                    // optString yields empty strings for missing fields, so a bare Status node
                    // gives an empty name and value.
                    String code = elementNode.optString("@code");
                    String message = elementNode.optString("Message");
                    return new BasicNameValuePair(code, message);
                } else {
                    return new BasicNameValuePair("Invalid Response Rejection Code", "No Status Code");
                }
            } else if ("ApplicationError".equals(element)) {
                elementNodes = parser.GetNodes("EligibilityBenefit::Status");
                if (elementNodes != null && elementNodes.size() > 0) {
                    elementNode = elementNodes.get(0);
                    String code = elementNode.optString("@code");
                    // Only "ERROR" and "EXCEPTION" are reported, with Message as the name and
                    // Trace as the value; any other code, including a missing one read as an empty
                    // string, is reported as invalid.
                    if ("ERROR".equals(code) || "EXCEPTION".equals(code)) {
                        String message = elementNodes.get(0).optString("Message");
                        String trace = elementNodes.get(0).optString("Trace");
                        return new BasicNameValuePair(message, trace);
                    } else {
                        return new BasicNameValuePair("Invalid Application Error", String.format("Found the invalid status code '%s'...", code));
                    }
                } else {
                    return new BasicNameValuePair("Invalid Application Error", "No Status Code");
                }
            }
        } catch (JSONException e1) {
            // return whatever was collected before the failure
        }
        // A JSONException partway through, such as a missing "@type", returns what the Ack999
        // branch had collected so far, or null.
        return errorMessage;
    }
}
