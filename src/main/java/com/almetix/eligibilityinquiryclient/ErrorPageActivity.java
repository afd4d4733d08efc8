/*
 * Shows an error screen from a short message and its details, both passed as Intent extras.
 * onCreate copies the "ERROR_MESSAGE" and "ERROR_DETAILS" extras into fields and styles the action
 * bar. AndroidAnnotations then sets the error_page layout and calls afterViews, which reads those
 * fields, so onCreate must run first. Details marked "HTTP Status Error" are parsed as an XML page
 * whose title and body are rendered; any other message is shown in two labelled sections.
 */
package com.almetix.eligibilityinquiryclient;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@EActivity(R.layout.error_page)
public class ErrorPageActivity extends AppCompatActivity {

    private String mErrorMessage;
    private String mErrorDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Both extras are read without defaults, and afterViews calls methods on both, so the
        // sender must supply them.
        mErrorMessage = intent.getStringExtra("ERROR_MESSAGE");
        mErrorDetails = intent.getStringExtra("ERROR_DETAILS");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setIcon(R.drawable.logo_s);
        actionBar.setTitle(Html.fromHtml("<font face='sans-serif' size='5' color='#ff0000'>&nbsp;&nbsp;&nbsp;Error Information </font>"));
        // A two-colour left-to-right gradient, from near-white to light blue, fills the action bar
        // background.
        int[] colors = {Color.parseColor("#fefeff"), Color.parseColor("#84caff")};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        actionBar.setBackgroundDrawable(gd);
    }

    /**
     * Serialises a DOM node back to markup text with no leading XML declaration, so it can be
     * appended to HTML and passed to Html.fromHtml.
     */
    private String node2String(Node doc) throws TransformerFactoryConfigurationError, TransformerException {
        StreamResult result = new StreamResult(new StringWriter());
        Transformer trans = TransformerFactory.newInstance().newTransformer();
        trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        trans.transform(new DOMSource(doc), result);
        return result.getWriter().toString();
    }

    @SuppressWarnings("deprecation")
    private String stripHtml(String html) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString()
                : Html.fromHtml(html).toString();
    }

    @AfterViews
    void afterViews() {
        TextView errorPageBody = (TextView) findViewById(R.id.errorPageBody);
        if (mErrorMessage.equals("HTTP Status Error")) {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // ignore comments
                dbf.setIgnoringComments(true);
                dbf.setValidating(false);
                // do not expand entities from the untrusted server page
                dbf.setExpandEntityReferences(false);
                // These two rewrites make the unquoted hr tag and bare br tags well-formed,
                // because the XML parser rejects markup that is not well-formed; any other
                // malformed markup still fails and falls to the plain-text catch.
                mErrorDetails = mErrorDetails.replace("<hr width=100% size=1 color=silver>",
                        "<hr width=\"100%\" size=\"1\" color=\"silver\"/>");
                mErrorDetails = mErrorDetails.replace("<br>", "<br />");
                // parse text to build the document to be queried
                DocumentBuilder builder = dbf.newDocumentBuilder();
                Document doc = builder.parse(new InputSource(new StringReader(mErrorDetails)));
                XPath xPath = XPathFactory.newInstance().newXPath();
                // get the nodes you want to extract from the parsed document
                Node title = (Node) xPath.evaluate("html/head/title", doc, XPathConstants.NODE);
                // The title, when present, is shown first as an underlined heading followed by a
                // break.
                String errorHtml = title == null ? "" : "<h1 id=\"title\"><u>" + title.getTextContent() + "</u></h1><br />";
                // The whole body element, tags included, is serialised and appended, and
                // Html.fromHtml then renders the combined markup as styled text.
                Node body = (Node) xPath.evaluate("html/body", doc, XPathConstants.NODE);
                errorHtml += node2String(body);
                errorPageBody.setText(Html.fromHtml(errorHtml));
            } catch (ParserConfigurationException e) {
                // Every parse, query or serialisation failure falls back to showing the details as
                // plain, unrendered text.
                e.printStackTrace();
                errorPageBody.setText(mErrorDetails);
            } catch (SAXException e) {
                e.printStackTrace();
                errorPageBody.setText(mErrorDetails);
            } catch (IOException e) {
                e.printStackTrace();
                errorPageBody.setText(mErrorDetails);
            } catch (XPathExpressionException e) {
                e.printStackTrace();
                errorPageBody.setText(mErrorDetails);
            } catch (TransformerException e) {
                e.printStackTrace();
                errorPageBody.setText(mErrorDetails);
            }
        } else {
            // Other errors are wrapped in a small HTML template with one heading for the message
            // and one for the details.
            String errorDetails = "<div><h4><font color=\"black\"><u>Error Type or Message</u></font></h4>";
            errorDetails += "<p>" + mErrorMessage + "</p></div>";
            errorDetails += "<div><h4><font color=\"black\"><u>Error Details</u></font></h4>";
            // "\r\n" is replaced before "\n" so that a Windows line end becomes a single break; in
            // the other order "a\r\nb" would become "a\r<br />b".
            errorDetails += "<p>" + mErrorDetails.replaceAll("\r\n", "<br />").replaceAll("\n", "<br />") + "</p></div>";
            errorPageBody.setText(Html.fromHtml(errorDetails));
        }
    }

    /**
     * Runs the same handling as the system back key.
     */
    public void onClickBack(View view) {
        onBackPressed();
    }
}
