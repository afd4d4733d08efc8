/*
 * Builds one eligibility answer in JSON by hand and checks JsonParseUtil's path queries and its
 * HTML and plain-text renderings of benefits against it. Paths are steps joined by '::', each a
 * key that may carry '@key=value' filters. Filters passed to the rendering methods decide which
 * benefit loops are shown, and the expected strings pin down how dates, HSD, MSG and nested loops
 * are printed.
 */
package com.almetix.eligibilityinquiryclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonParseUtilTest {
    private static final String ROOT = "EligibilityBenefit::HierarchicalLoop@name=SUBSCRIBER::Loop::Loop@level=2110C";
    /**
     * The plain-text rendering ends its lines with the platform separator, so the expected strings
     * use it too.
     */
    private static final String NL = System.lineSeparator();

    private static String el(String id, String text) {
        return "{'@id':'" + id + "','@name':'" + id + "','#text':'" + text + "'}";
    }

    /**
     * The segment is named '<id> segment', the heading expected in text output, for example 'MSG
     * segment: '.
     */
    private static String seg(String id, String... elements) {
        return "{'@id':'" + id + "','@name':'" + id + " segment','Element':[" + String.join(",", elements) + "]}";
    }

    private static String dtp(String qualifier, String format, String date) {
        return seg("DTP", el("DTP01", qualifier), "{'@id':'DTP02','@code':'" + format + "'}", el("DTP03", date));
    }

    /** Three 2110C loops: service type 30 with HSD, MSG and an LS loop; HCPCS G0402; limitation C. */
    private static final JsonParseUtil answer;

    static {
        String loop30 = "{'@level':'2110C','Segment':[" + seg("EB", el("EB01", "1"), el("EB03", "30"), el("EB04", "MA")) + ","
                + seg("HSD", el("HSD01", "VS"), el("HSD02", "2"), el("HSD05", "7")) + ","
                + dtp("291", "RD8", "20260101-20261231") + "," + seg("MSG", el("MSG01", "Call first")) + "],"
                + "'Loop':[{'@level':'2120C','Segment':[" + seg("LS", el("LS01", "2120")) + "," + seg("NM1", el("NM103", "Clinic")) + "]}]}";
        // EB13 has no '#text' of its own; its value lives in two SubElements with '@code',
        // expected to render as 'HC::G0402' and to read as the value 'HCPCS G0402'.
        String eb13 = "{'@id':'EB13','@name':'EB13','SubElement':[{'@id':'EB13-1','@code':'HC','#text':'HCPCS'},"
                + "{'@id':'EB13-2','@code':'G0402','#text':'Initial exam'}]}";
        String loopG0402 = "{'@level':'2110C','Segment':[" + seg("EB", el("EB01", "1"), el("EB04", "MB"), eb13) + ","
                + dtp("102", "D8", "19800305") + "]}";
        // 'bad' is no RD8 range; the HTML is expected to show it unchanged as '(291) bad'.
        String loopC = "{'@level':'2110C','Segment':[" + seg("EB", el("EB01", "C"), el("EB03", "35")) + "," + dtp("291", "RD8", "bad") + "]}";
        try {
            // Every single quote is turned into a double one here, so no text in the fixture may
            // contain an apostrophe.
            answer = new JsonParseUtil(("{'EligibilityBenefit':[{'@type':'Response','HierarchicalLoop':[{'@name':'SUBSCRIBER',"
                    + "'Loop':[{'@level':'2100C','Loop':[" + loop30 + "," + loopG0402 + "," + loopC + "]}]}]}]}").replace('\'', '"'));
        } catch (Exception e) {
            // The JsonParseUtil constructor throws a checked exception, which a static block
            // cannot pass on, so it is wrapped.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Renders as HTML the 2110C loops whose EB segment passes every filter given.
     */
    private static String html(String... filters) throws Exception {
        return answer.GetEbWithHsdAndDtpHtml(ROOT, filters);
    }

    @Test
    public void pathQueriesFindNodesAndValues() throws Exception {
        // ROOT finds the three loops, so this path finds one EB per loop, in document order.
        List<JSONObject> ebs = answer.GetNodes(ROOT + "::Segment@id=EB");
        assertEquals(3, ebs.size());
        // Given a JSONObject, GetNodes resolves the path relative to that object.
        JSONObject loop30 = answer.GetNodes(ROOT).get(0);
        assertEquals("30", JsonParseUtil.GetValue(answer.GetNodes(ebs.get(0), "Element@id=EB03").get(0), "#text"));
        assertEquals("MA", answer.GetNodes(loop30, "Segment@id=EB::Element@id=EB04").get(0).getString("#text"));

        // GetNodeValues reads the element named by the last argument only when the filter path
        // matches: the third EB has EB01 'C', so it gives an empty list.
        assertEquals(Arrays.asList("30"), answer.GetNodeValues(ebs.get(0), "Element@id=EB01@#text=1", "EB03"));
        assertEquals(Collections.emptyList(), answer.GetNodeValues(ebs.get(2), "Element@id=EB01@#text=1", "EB03"));
        assertEquals(Arrays.asList("HCPCS G0402"), answer.GetNodeValues(ebs.get(1), "Element@id=EB01@#text=1", "EB13"));
        assertEquals(Arrays.asList("MA"), answer.GetNodeValues(loop30, "Segment@id=EB::Element@id=EB01@#text=1", "EB04"));
        // An element step without a filter matches all elements; MSG has no EB03, so nothing comes
        // back.
        assertEquals(Arrays.asList("30"), answer.GetNodeValues(loop30, "Segment@id=EB::Element", "EB03"));
        assertEquals(Collections.emptyList(), answer.GetNodeValues(loop30, "Segment@id=MSG::Element", "EB03"));
        // Here Element is a single object rather than an array, and both calls must still find it.
        JSONObject single = new JSONObject("{\"Segment\":[{\"@id\":\"MSG\",\"Element\":{\"@id\":\"MSG01\",\"#text\":\"Call first\"}}]}");
        assertEquals(Arrays.asList("Call first"), answer.GetNodeValues(single.getJSONArray("Segment").getJSONObject(0), "Element@id=MSG01", "MSG01"));
        assertEquals(Arrays.asList("Call first"), answer.GetNodeValues(single, "Segment@id=MSG::Element", "MSG01"));

        // Both paths start from the same EB: the count is 1 when both match and 0 when the second
        // names a code the EB lacks.
        assertEquals(1, answer.GetNodes(ebs.get(1), "Element@id=EB01@#text=1", "Element@id=EB13@#text=G0402").size());
        assertEquals(0, answer.GetNodes(ebs.get(1), "Element@id=EB01@#text=1", "Element@id=EB13@#text=G0438").size());
    }

    @Test
    public void htmlShowsTheBenefitsThatTheFiltersChoose() throws Exception {
        // Filter EB01=1 keeps the loops for 30 and G0402 and drops the EB01 'C' loop, so its 35
        // must not appear.
        String limitation = html("Element@id=EB01@#text=1");
        assertTrue(limitation.contains("EB03</font>: 30<br />") && limitation.contains("HC::G0402"));
        assertFalse(limitation.contains("35"));
        // Dates are shown after their DTP01 qualifier in brackets, as MM/dd/yyyy:
        // 20260101-20261231 becomes 01/01/2026-12/31/2026.
        assertTrue(limitation.contains("(291) 01/01/2026-12/31/2026") && limitation.contains("(102) 03/05/1980"));
        // HSD elements come out as HSD02 HSD01 HSD05 (2 VS 7), and the nested 2120C loop's LS01
        // shows as '[2120]'.
        assertTrue(limitation.contains("2 VS 7<br />") && limitation.contains("[2120]") && limitation.contains("Call first"));

        String service = html("Element@id=EB01@#text=1", "Element@id=EB03@#text=30");
        // The value a filter matched is highlighted in bold and underline.
        assertTrue(service.contains("<b><u>30</u></b>"));
        assertFalse(service.contains("G0402"));
        String hcpcs = html("Element@id=EB01@#text=1", "Element@id=EB13@#text=G0402");
        // For EB13 only the matched procedure code is highlighted, inside a green font tag, and
        // EB03 is absent because the G0402 loop has none.
        assertTrue(hcpcs.contains("HC::<font size=\"3\" color=\"#4bb44b\"><b><u>G0402</u></b></font>: Initial exam"));
        assertFalse(hcpcs.contains("EB03"));
        assertTrue(html("Element@id=EB01@#text=C").contains("(291) bad"));
    }

    @Test
    public void plainTextListsTheSameBenefits() throws Exception {
        // Same filtering as the HTML, but as tab-indented 'id: value' lines; DTP shows qualifier
        // and raw period joined by '::' with no date formatting.
        String text = answer.GetEbWithHsdAndDtpString(ROOT, new String[]{"Element@id=EB01@#text=1"});
        assertTrue(text.startsWith("\tEB01: 1" + NL + "\tEB03: 30" + NL + "\tEB04: MA" + NL));
        assertTrue(text.contains("DTP segment: \t291::20260101-20261231" + NL) && text.contains("\tEB13: HC::G0402" + NL));
        // The MSG heading ends its line and its elements follow indented, then the LS01 text
        // stands alone before the nested loop's NM1 heading.
        assertTrue(text.contains("MSG segment: " + NL + "\tMSG01: Call first" + NL + "2120" + NL + "NM1 segment: "));
        assertFalse(text.contains("35"));
    }
}
