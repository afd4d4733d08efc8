/*
 * Checks the service-type and HCPCS code screens. Each test signs in a fresh account and opens the
 * screen from the patient list's menu. It asserts which codes come preselected, selects all with
 * the checkbox, and leaves by Done back to the patient list. It then returns what was saved in
 * PATIENT_PREFERENCE, with selections compared as codes joined and wrapped in bars.
 */
package com.almetix.eligibilityinquiryclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;

/**
 * The service-type and HCPCS screens, as the patient list's menu opens them.
 */
public class CodesTest extends AppTest {

    /** Opens the screen, checks the preselected codes, selects all and leaves by Done. */
    private static String selectAll(int menuItem, Class<? extends Activity> screen, String preselected, String key) throws Exception {
        PatientActivity list = patientList(signedIn());
        shadowOf(list).clickMenuItem(menuItem);
        Activity codes = start(screen, nextStarted(list));
        ListView rows = codes.findViewById(R.id.listServices);
        waitFor(() -> rows.getAdapter() != null);
        ListAdapter adapter = rows.getAdapter();
        // Wrapping every code in bars makes the comparison exact: a lone selected 30 gives |30|,
        // which cannot match inside |300|.
        String selected = "|";
        for (int i = 0; i < adapter.getCount(); i++) {
            EntityType code = (EntityType) adapter.getItem(i);
            selected += code.isSelected() ? code.getCode() + "|" : "";
        }
        assertEquals(preselected, selected);

        CheckBox all = codes.findViewById(R.id.checkBox);
        // One click is expected to select every row and relabel the box.
        all.performClick();
        assertEquals("Deselect all", all.getText().toString());
        shadowOf(codes).clickMenuItem(R.id.done);
        assertEquals(PatientActivity_.class.getName(), nextStarted(codes).getComponent().getClassName());
        // Returns the saved selection under key, or null when nothing was saved.
        return context().getSharedPreferences("PATIENT_PREFERENCE", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void serviceTypesStartWith30AndSaveTheSelection() throws Exception {
        // All thirteen service types are expected to be saved, joined by bars.
        assertEquals("|1|30|33|35|47|48|50|86|88|98|AL|MH|UC|",
                selectAll(R.id.action_services, ServiceTypeActivity_.class, "|30|", "SelectedServiceTypes"));
    }

    @Test
    public void hcpcsCodesStartWithTheWellnessVisitsAndSaveTheSelection() throws Exception {
        assertEquals("|G0101|G0102|G0104|G0121|G0402|G0438|G0439|G0442|G0444|",
                selectAll(R.id.action_hcpcs, HcpcsActivity_.class, "|G0402|G0438|G0439|", "SelectedHCPCSCodes"));
    }
}
