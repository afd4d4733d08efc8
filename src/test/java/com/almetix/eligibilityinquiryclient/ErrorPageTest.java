/*
 * Checks the error screen: it shows the message and details from its intent, shows details that
 * hold an HTML page starting with that page's title or first paragraph text, and closes when Back
 * is pressed.
 */
package com.almetix.eligibilityinquiryclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

public class ErrorPageTest extends AppTest {

    /**
     * Starts the error screen with both extras set and returns the text of its body view, so each
     * check below works on what the user would read.
     */
    private static String page(String message, String details) {
        ErrorPageActivity page = start(ErrorPageActivity_.class,
                new Intent().putExtra("ERROR_MESSAGE", message).putExtra("ERROR_DETAILS", details));
        return ((TextView) page.findViewById(R.id.errorPageBody)).getText().toString();
    }

    @Test
    public void showsTheErrorOrTheStatusPageAndGoesBack() {
        String shown = page("Patient Not Found", "first\nsecond");
        assertTrue(shown.contains("Patient Not Found") && shown.contains("first\nsecond"));

        // For an HTML status page, the shown text must begin with the page title and still hold
        // the paragraph text.
        shown = page("HTTP Status Error", "<html><head><title>404 - Not Found</title></head>"
                + "<body><p>The page is gone.<br></p><hr width=100% size=1 color=silver></body></html>");
        assertTrue(shown.startsWith("404 - Not Found") && shown.contains("The page is gone."));
        // With no title in the page, the first paragraph text is expected to lead instead.
        assertTrue(page("HTTP Status Error", "<html><body><p>Service unavailable</p></body></html>").startsWith("Service unavailable"));

        ErrorPageActivity page = start(ErrorPageActivity_.class,
                new Intent().putExtra("ERROR_MESSAGE", "Rejected").putExtra("ERROR_DETAILS", ""));
        clickText(page, "Back");
        assertEquals(true, page.isFinishing());
    }
}
