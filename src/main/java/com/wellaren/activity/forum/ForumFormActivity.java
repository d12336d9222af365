/*
 * Collects a form's text fields and hands them to a subclass's send on a worker thread. Subclasses
 * pass their layout, how many leading fields are required and the field ids in order; send
 * receives the values in that same order. Every layout must hold a button with id submit.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.learn.germanrus.R;
import com.wellaren.context.ApplicationContext;

import app.core.forum.ForumManager;
import app.core.util.AsyncTaskEx;

/**
 * A form that sends its fields to the forum server on a worker thread. The first required fields
 * must be filled before anything is sent. Success ends the screen with result 1; a refusal shows
 * the server's message and the form stays.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    /**
     * Count of leading fieldIds that must not be blank; 0 makes every field optional.
     */
    public int required;
    public int[] fieldIds;

    public ForumFormActivity(int layoutId, int required, int... fieldIds) {
        super(layoutId);
        this.required = required;
        this.fieldIds = fieldIds;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // A missing extra gives module 0.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    public void submit() {
        String[] values = new String[fieldIds.length];
        // Values are read in fieldIds order, and the first blank required field stops the loop
        // with a toast before later fields are read or anything is sent.
        for (int i = 0; i < fieldIds.length; i++) {
            values[i] = ((EditText) findViewById(fieldIds[i])).getText().toString();
            // trim makes a field of only spaces count as empty.
            if (i < required && values[i].trim().length() == 0) {
                Toast.makeText(this, R.string.fill_all_fields, Toast.LENGTH_LONG).show();
                return;
            }
        }
        new SendTask().execute(values);
    }

    public abstract ForumManager.ActionResult send(String[] values);

    public class SendTask extends AsyncTaskEx<String, Void, ForumManager.ActionResult> {

        @Override
        public ForumManager.ActionResult doInBackground(String... values) {
            // Runs off the main thread, which suits the blocking ForumManager calls.
            return send(values);
        }

        @Override
        public void onPostExecute(ForumManager.ActionResult result) {
            // onPostExecute runs on the main thread, so toasts and finish are allowed here; an
            // empty or null message falls back to the standard error text.
            if (result.success) {
                setResult(1);
                finish();
            } else {
                Toast.makeText(ForumFormActivity.this, TextUtils.isEmpty(result.message)
                        ? getString(R.string.standard_error_message) : result.message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
