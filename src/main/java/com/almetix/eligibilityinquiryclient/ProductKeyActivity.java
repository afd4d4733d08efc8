/*
 * Checks a product key locally against a hyphenated 8-4-4-4-12 hex pattern, then posts it to the
 * product-key validation service without an access token. A key the server accepts, meaning a
 * response starting with "true", is written to the eligibilityPreference store under userId from
 * the background task, and afterViews preloads that value into the input field next time.
 * onPostExecute either shows the server's JSON error message with its model-state lines or, once
 * the user confirms success, moves on to RegisterActivity_.
 */
package com.almetix.eligibilityinquiryclient;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.almetix.eligibilityinquiryclient.rest.activities.AlertMessageBox;
import com.almetix.eligibilityinquiryclient.rest.activities.AlertMessageBoxOkClickCallback;
import com.almetix.eligibilityinquiryclient.rest.utils.JSONHttpClient;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.productkey)
public class ProductKeyActivity extends AppCompatActivity {

    @ViewById
    EditText product_key;

    /**
     * Last key that passed server validation, loaded from preferences and used only to prefill the
     * input.
     */
    private String mUserId;
    private SharedPreferences loginPreferences;
    private SharedPreferences.Editor loginPrefsEditor;

    // Key validator
    public final static boolean isValidProductKey(CharSequence target) {
        // Null or empty input fails first; otherwise the whole string must be five hex groups of
        // 8, 4, 4, 4 and 12 characters in either case, so 1a2b3c4d-0000-aaaa-BBBB-0123456789ab
        // passes while a missing hyphen or a trailing space fails.
        return (!TextUtils.isEmpty(target)) && (target.toString().matches("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get a reference to the ActionBar object
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setIcon(R.drawable.logo_s);
        String title = String.format("<font face='sans-serif' size=15' color='#000000'>&nbsp;&nbsp;&nbsp;Validate Product Key</font>");
        actionBar.setTitle(Html.fromHtml(title));

        int[] colors = {Color.parseColor("#fefeff"), Color.parseColor("#84caff")};

        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);

        actionBar.setBackgroundDrawable(d);
    }

    @AfterViews
    void afterViews(){
        // The editor is created once here and reused by saveUserId, so afterViews must run before
        // any save.
        loginPreferences = getSharedPreferences("eligibilityPreference", MODE_PRIVATE);
        loginPrefsEditor = loginPreferences.edit();

        // Falls back to empty text when no key has been saved.
        mUserId = loginPreferences.getString("userId", "");
        product_key.setText(mUserId);
    }

    void saveUserId(String userId) {
        loginPrefsEditor.putString("userId", userId);
        // commit writes synchronously and returns only once stored; it runs on the task's
        // background thread.
        loginPrefsEditor.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.productkey, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The done item closes this screen and reorders RegisterActivity_ to the front of the
        // task.
        switch (item.getItemId()) {
            case R.id.done:
                Toast.makeText(this, "Back to Sign Up", Toast.LENGTH_SHORT).show();
                finish();
                Intent registerServices = new Intent(this, RegisterActivity_.class);
                registerServices.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(registerServices);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts RegisterActivity_ with no intent flags set.
     */
    public void onClickSignUp(View v) {
        Intent i = new Intent(this, RegisterActivity_.class);
        startActivity(i);
    }

    @Click(R.id.productkey_next_button)
    void ProductKey() {
        String key = product_key.getText().toString();

        // The local pattern check stops malformed keys before any network call is made.
        if (!isValidProductKey(key)) {
            AlertMessageBox.Show(this, "Error", "Valid Product Key is required", AlertMessageBox.AlertMessageBoxIcon.Error);
            return;
        }

        new ProductKeyAsyncTask().execute(key);
    }
    class ProductKeyAsyncTask extends AsyncTask<String, String, WebServiceApiResult> {
        @Override
        protected WebServiceApiResult doInBackground(String... params) {
            String key = params[0];

            ProductKeyBindingModel productKey = new ProductKeyBindingModel(key);

            JSONHttpClient httpClient = new JSONHttpClient();
            // No bearer token is sent for this call, and the response text is used as-is.
            String response = httpClient.PostObject(ServiceUrl.VALIDPRODUCTKEY, null, productKey);

            WebServiceApiResult result;
            // Only a prefix check: any response starting with "true" counts as acceptance, and the
            // key is saved before the UI is told.
            if (response.startsWith("true")) {
                saveUserId(key);
                result = new WebServiceApiResult(true, null, "Successfully validate the product key");
            } else {
                result = new WebServiceApiResult(false, null, response);
            }
            return result;
        }

        @Override
        protected void onPostExecute(final WebServiceApiResult result) {
            if (!result.isSuccessful()) {
                try
                {
                    // Expects a body with a Message string and a ModelState object holding the
                    // array read below; each array entry is added on its own line, so a message
                    // plus two entries shows as three lines.
                    JSONObject mainObject = new JSONObject(result.getError());

                    // Append the model state errors to the server message
                    String message = mainObject.getString("Message");
                    JSONObject modelState = mainObject.getJSONObject("ModelState");
                    JSONArray arrays = modelState.getJSONArray("");
                    for (int i = 0; i < arrays.length(); i++)
                    {
                        message += System.getProperty("line.separator");
                        message += arrays.getString(i);
                    }

                    AlertMessageBox.Show(ProductKeyActivity.this, "Error", message, AlertMessageBox.AlertMessageBoxIcon.Error);
                }
                catch ( JSONException e )
                {
                    // Any body that does not have this JSON shape, including a plain-text reply,
                    // ends up here and the exception text is shown instead.
                    e.printStackTrace();
                    AlertMessageBox.Show(ProductKeyActivity.this, "Exception", e.toString(), AlertMessageBox.AlertMessageBoxIcon.Error);
                }
            } else {
                // Navigation waits until the user taps OK in the alert.
                AlertMessageBox.Show(ProductKeyActivity.this, "Successful", "Register successfully. You're going to be forwarded to protected resource.", AlertMessageBox.AlertMessageBoxIcon.Info, new AlertMessageBoxOkClickCallback() {
                    @Override
                    public void run() {
                        RegisterActivity_.intent(ProductKeyActivity.this).start();
                    }
                });
                super.onPostExecute(result);
            }
        }
    }
}
