/*
 * Creates an account. A saved product key is required first, then the email, password and
 * confirmation are checked on the device. A background task posts them, together with the key, to
 * the Register endpoint. A refusal shows the server's message, and success shows an info dialog
 * whose OK opens the sign-in screen. onCreate only styles the action bar, as the sign-in screen
 * does.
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
import com.almetix.eligibilityinquiryclient.rest.activities.AlertMessageBoxOkClickCallback;
import com.almetix.eligibilityinquiryclient.rest.utils.JSONHttpClient;
import com.almetix.eligibilityinquiryclient.rest.utils.StringUtil;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sign-up. It needs the product key that ProductKeyActivity accepted and saved; without one it
 * sends the user there first.
 */
@EActivity(R.layout.register)
public class RegisterActivity extends AppCompatActivity {

    @ViewById
    EditText email;
    @ViewById
    EditText password;
    @ViewById
    EditText confirm_password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setIcon(R.drawable.logo_s);
        String title = String.format("<font face='sans-serif' size=15' color='#000000'>&nbsp;&nbsp;&nbsp;Sign Up</font>");
        actionBar.setTitle(Html.fromHtml(title));

        int[] colors = {Color.parseColor("#fefeff"), Color.parseColor("#84caff")};

        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);

        actionBar.setBackgroundDrawable(d);
    }

    @Click(R.id.register_button)
    void Register() {
        // Read from the private eligibilityPreference file under the name userId; when the key is
        // absent the default empty string counts as no key.
        String productKey = getSharedPreferences("eligibilityPreference", MODE_PRIVATE).getString("userId", "");
        if (StringUtil.isNullOrWhitespace(productKey)) {
            // Returns without checking the form, so nothing is sent until a key has been saved.
            ProductKeyActivity_.intent(this).start();
            return;
        }

        String user = email.getText().toString();
        String pass = password.getText().toString();
        String confirm = confirm_password.getText().toString();
        // All three checks must pass: a valid email, a non-blank password, and a confirmation
        // equal to it (equals is case-sensitive, so Secret1! against secret1! is refused here).
        if (!StringUtil.isEmailAddress(user) || StringUtil.isNullOrWhitespace(pass) || !pass.equals(confirm)) {
            AlertMessageBox.Show(this, "Error", "Valid Email and matching Passwords are required", AlertMessageBox.AlertMessageBoxIcon.Error);
            return;
        }

        // Gson sends the fields under their own names, so the confirmation goes as confirmpassword
        // and the key as productkey.
        new RegisterAsyncTask().execute(new RegisterBindingModel(user, pass, confirm, productKey));
    }

    /**
     * Posts the registration off the UI thread and reports the outcome back on it.
     */
    class RegisterAsyncTask extends AsyncTask<RegisterBindingModel, String, WebServiceApiResult> {
        @Override
        protected WebServiceApiResult doInBackground(RegisterBindingModel... models) {
            JSONHttpClient httpClient = new JSONHttpClient();
            // No authorization header is sent, and a transport failure still returns a Message
            // body, so it is caught as an error below.
            String response = httpClient.PostObject(ServiceUrl.REGISTER, null, models[0]);

            // A refusal comes back as the Message and its ModelState lines.
            BasicNameValuePair error = ErrorHandling.CheckHttpErrors(response);
            if (error != null) {
                return new WebServiceApiResult(false, null, error.getName() + error.getValue());
            }
            // Any body that CheckHttpErrors does not flag counts as success; this text is never
            // shown, since onPostExecute uses its own message on success.
            return new WebServiceApiResult(true, null, "Successfully register");
        }

        @Override
        protected void onPostExecute(WebServiceApiResult result) {
            if (!result.isSuccessful()) {
                AlertMessageBox.Show(RegisterActivity.this, "Error", result.getError(), AlertMessageBox.AlertMessageBoxIcon.Error);
            } else {
                // The callback runs only when OK is pressed, so the sign-in screen opens after the
                // user has read the message; closing the dialog another way leaves the user on
                // this screen.
                AlertMessageBox.Show(RegisterActivity.this, "Successful", "Register successfully. You're going to be forwarded to Sign In.", AlertMessageBox.AlertMessageBoxIcon.Info, new AlertMessageBoxOkClickCallback() {
                    @Override
                    public void run() {
                        // This screen is not finished, so it stays on the back stack beneath
                        // sign-in.
                        MainActivity_.intent(RegisterActivity.this).start();
                    }
                });
            }
            super.onPostExecute(result);
        }
    }
}
