/*
 * Lets the signed-in user change their password. onCreate binds the three password fields. The
 * save item in onOptionsItemSelected checks that all are filled and that the new and confirm
 * values match, then shows the progress bar and calls changePassword. changePassword builds a
 * PostRequest whose onPostExecute hides the progress bar and shows either a success toast or an
 * error message. The request also carries the current login held in RuntimeStorage.
 */
package com.zenleza.pandora.carsettings;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zenleza.pandora.R;
import com.zenleza.pandora.api.PostRequest;
import com.zenleza.pandora.common.Pandora;
import com.zenleza.pandora.common.RuntimeStorage;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {
    private EditText mOldPasswordField;
    private EditText mNewPasswordField;
    private EditText mConfirmPasswordField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the shared portraitOnly flag is set, the screen is locked to portrait before the
        // layout is inflated.
        if(RuntimeStorage.portraitOnly)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_change_password);
        setTitle(R.string.title_change_password);

        mOldPasswordField = (EditText)findViewById(R.id.oldPassword);
        mNewPasswordField = (EditText)findViewById(R.id.newPassword);
        mConfirmPasswordField = (EditText)findViewById(R.id.confirmPassword);
    }

    /**
     * The caller must already have validated the fields and shown the progress bar, because
     * onPostExecute hides that bar whatever the outcome.
     */
    private void changePassword() {
        PostRequest request = new PostRequest("online_user", "changeauth") {
            @Override
            protected void onPostExecute(JSONObject result) {
                // Success needs three things: a non-null result, status 200, and a true "data"
                // boolean. A missing or non-boolean "data" throws JSONException, which is
                // swallowed and leaves success false.
                boolean success = false;

                if (result != null) {
                    try {
                        if(statusCode == 200)
                            success = result.getBoolean("data");
                    }
                    catch (JSONException e) {
                    }
                }

                findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);

                if(success) {
                    Toast.makeText(ChangePasswordActivity.this, R.string.toast_password_changed,
                            Toast.LENGTH_SHORT).show();
                }
                else {
                    // The server's "msg" goes through Pandora.checkMessage. With no result, no
                    // "msg" key, or a null value from checkMessage, the generic unable-to-change
                    // string is shown instead.
                    String errorMsg = null;
                    try {
                        if (result != null)
                            errorMsg = Pandora.checkMessage(result.getString("msg"));
                    }
                    catch(JSONException e) {
                    }
                    
                    if(errorMsg == null)
                        errorMsg = getString(R.string.toast_unable_change_password);
                    
                    Toast.makeText(ChangePasswordActivity.this, errorMsg,
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
        
        HashMap<String, String> params = new HashMap<String, String>();
        // The login sent under "new_login" is the one stored in RuntimeStorage, not a value
        // entered on this screen.
        params.put("new_login", RuntimeStorage.login);
        params.put("old_password", mOldPasswordField.getText().toString());
        params.put("new_password", mNewPasswordField.getText().toString());
        params.put("confirm_password", mConfirmPasswordField.getText().toString());
        request.execute(params);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.subsettings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn = true;

        switch (item.getItemId()) {
        // The up arrow closes the screen without sending anything.
        case android.R.id.home:
            ChangePasswordActivity.this.finish();
            break;

        case R.id.saveItem:
            // An empty field stops the save with a toast. Returning true here skips both the
            // progress bar and the request.
            if(mOldPasswordField.getText().length() == 0 || mNewPasswordField.getText().length() == 0 ||
                    mConfirmPasswordField.getText().length() == 0) {
                Toast.makeText(ChangePasswordActivity.this, R.string.profile_fill_all_fields,
                        Toast.LENGTH_SHORT).show();
                return true;
            }

            // The comparison is exact, so a new password and confirmation that differ only by case
            // or a trailing space count as a mismatch.
            if(!mNewPasswordField.getText().toString().equals(mConfirmPasswordField.getText().toString())) {
                Toast.makeText(ChangePasswordActivity.this, R.string.profile_match_passwords,
                        Toast.LENGTH_SHORT).show();
                return true;
            }
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            changePassword();
            break;

        default:
            toReturn = super.onOptionsItemSelected(item);
        }

        return toReturn;
    }
}
