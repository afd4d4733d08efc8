/*
 * Signs a provider in. The form's email and password are checked on the device first. A background
 * task then posts them to the Token endpoint, reads the access token from the answer and uses it
 * as a bearer header to fetch the provider id. On success it starts the patient list with both
 * values; any refusal or failure ends in an error dialog. onCreate only styles the action bar with
 * an icon, an HTML title and a left-to-right gradient.
 */
package com.almetix.eligibilityinquiryclient;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.EditText;

import com.almetix.eligibilityinquiryclient.rest.activities.AlertMessageBox;
import com.almetix.eligibilityinquiryclient.rest.utils.JSONHttpClient;
import com.almetix.eligibilityinquiryclient.rest.utils.StringUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The launcher: signs the provider in and opens the patient list with the access token and the
 * provider id.
 */
@EActivity(R.layout.main)
public class MainActivity extends AppCompatActivity {

    /**
     * Bound by field name to the view with id email in R.layout.main through the
     * AndroidAnnotations-generated subclass.
     */
    @ViewById
    EditText email;
    @ViewById
    EditText password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs a theme that gives the activity an action bar, since getSupportActionBar returns
        // null otherwise.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setIcon(R.drawable.logo_s);
        // The title is HTML so that Html.fromHtml can apply the font and color, and the
        // non-breaking spaces push it away from the icon.
        String title = String.format("<font face='sans-serif' size=15' color='#000000'>&nbsp;&nbsp;&nbsp;Sign In</font>");
        actionBar.setTitle(Html.fromHtml(title));

        int[] colors = {Color.parseColor("#fefeff"), Color.parseColor("#84caff")};

        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);

        actionBar.setBackgroundDrawable(d);
    }

    @Click(R.id.sign_in_button)
    void SignIn() {
        String user = email.getText().toString();
        String pass = password.getText().toString();

        // Checked on the device, so incomplete credentials never reach the server.
        if (!StringUtil.isEmailAddress(user) || StringUtil.isNullOrWhitespace(pass)) {
            AlertMessageBox.Show(this, "Error", "Valid Email and Password are required", AlertMessageBox.AlertMessageBoxIcon.Error);
            return;
        }

        // doInBackground runs off the UI thread and onPostExecute back on it, and each valid tap
        // starts its own task.
        new SignInAsyncTask().execute(new LoginBindingModel(user, pass));
    }

    @Click(R.id.sign_up_button)
    void SignUp() {
        // RegisterActivity_ is the generated subclass; starting it is what gives RegisterActivity
        // its view and click bindings.
        RegisterActivity_.intent(this).start();
    }

    /**
     * Gets the access token for the credentials, then the provider id of the signed-in account.
     */
    class SignInAsyncTask extends AsyncTask<LoginBindingModel, String, WebServiceApiResult> {
        @Override
        protected WebServiceApiResult doInBackground(LoginBindingModel... models) {
            JSONHttpClient httpClient = new JSONHttpClient();
            // PostObject never returns null, because a failed connection comes back as a Message
            // and ExceptionMessage body, so it is reported like a server error.
            String response = httpClient.PostObject(ServiceUrl.TOKEN, null, models[0]);

            // A refused sign-in comes back as Message and ModelState lines.
            BasicNameValuePair error = ErrorHandling.CheckHttpErrors(response);
            if (error != null) {
                // Name and value are joined with no separator; for a ModelState refusal the value
                // starts with a line separator, so each message lands on its own line.
                return new WebServiceApiResult(false, null, error.getName() + error.getValue());
            }
            try {
                // Gson maps the JSON key access_token onto accessToken through @SerializedName.
                String accessToken = new Gson().fromJson(response, TokenModel.class).accessToken;

                List<NameValuePair> headers = new ArrayList<NameValuePair>();
                // For a token abc the header sent is Authorization: Bearer abc.
                headers.add(new BasicNameValuePair("Authorization", String.format("Bearer %s", accessToken)));
                // No query parameters are sent, and the body is read as a JSON string, so "P1"
                // yields P1; a non-2xx answer throws IOException, which the catch below reports.
                String providerId = httpClient.GetWithHeader(ServiceUrl.PROVIDERID, headers,
                        new ArrayList<NameValuePair>(), String.class);
                // The cast gives the null the static type String, which fixes which
                // WebServiceApiResult constructor is chosen.
                return new WebServiceApiResult(true, accessToken, providerId, (String) null);
            } catch (Exception e) {
                // Catches a token body that Gson cannot parse as well as a failed provider-id
                // request; the exception text becomes the dialog message.
                e.printStackTrace();
                return new WebServiceApiResult(false, null, e.toString());
            }
        }

        @Override
        protected void onPostExecute(WebServiceApiResult result) {
            if (result.isSuccessful()) {
                // The token goes through the generated builder's accessToken extra and the
                // provider id under PROVIDER_ID; AppTest reads them back as the extras AccessToken
                // and PROVIDER_ID.
                PatientActivity_.intent(MainActivity.this)
                        .accessToken(result.getAccessToken())
                        .extra("PROVIDER_ID", result.getProviderId()).start();
            } else {
                AlertMessageBox.Show(MainActivity.this, "Error", result.getError(), AlertMessageBox.AlertMessageBoxIcon.Error);
            }
            super.onPostExecute(result);
        }
    }
}
