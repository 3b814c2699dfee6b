/*
 * Looks up speed tickets for a vehicle plate by loading a web calculator page, filling in its form
 * and showing what the site returns. A tap on the submit button checks that a plate number was
 * typed and starts a Content task. The task shows a progress dialog and disables the button.
 * PageParsing then runs off the UI thread and writes the shared fields info (the summary line or
 * an error message) and text (the formatted ticket list). onPostExecute copies both into the
 * views, rewrites a count of 0 or 1 in the singular, and turns the button back on.
 */
package com.dalmetec.lebanoncartickets;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.IOException;
import java.util.Iterator;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.FormElement;

public class SpeedCalculatorActivity extends AppCompatActivity {
    Spinner spVehiclePlateCode;
    EditText etVehiclePlateNo;
    TextView tvTicketsNo, tvResult;
    Button btSubmit;
    ProgressDialog mProgressDialog;
    View divider;
    /**
     * text gathers ticket lines with +=, so it must be emptied before each new lookup; info is
     * replaced on every run, either by the page summary or by the error message.
     */
    String vehiclePlateCode, vehiclePlateNo, text = "", info = "";
    private AdView mAdView;

    final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.103 Safari/537.36";
    /**
     * A value in the omt.site system property replaces the default base address, and the
     * calculator path is always added after it.
     */
    final String URL = System.getProperty("omt.site", "https://www.omt.com.lb") + "/en/calculator/speed-tickets";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_calculator);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        spVehiclePlateCode = findViewById(R.id.spVehiclePlateCode);
        etVehiclePlateNo = findViewById(R.id.etVehiclePlateNo);
        tvTicketsNo = findViewById(R.id.tvTicketsNo);
        btSubmit = findViewById(R.id.btSubmit);
        tvResult = findViewById(R.id.tvResult);
        divider = findViewById(R.id.divider);
        // The divider stays hidden until a result shows at least one ticket or a count the summary
        // handling does not rewrite.
        divider.setVisibility(View.GONE);

        // ADS
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        btSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard(SpeedCalculatorActivity.this);
                vehiclePlateNo = etVehiclePlateNo.getText().toString();
                // The cast holds because the adapter is built from the string array R.array.codes.
                vehiclePlateCode = (String) spVehiclePlateCode.getSelectedItem();
                // Only the plate number is checked: an empty one shows a toast and starts no task,
                // while the plate code is sent as selected.
                if (vehiclePlateNo == null || vehiclePlateNo.length() == 0) {
                    Toast.makeText(SpeedCalculatorActivity.this, "Please provide the Vehicle Plate Number.", Toast.LENGTH_LONG).show();
                } else {
                    // Text still showing from an earlier lookup means text holds those lines, so
                    // it is cleared before the new task appends to it; both branches start the
                    // same task.
                    if (tvResult.length() > 0) {
                        text = "";
                        new Content().execute();
                    } else
                        new Content().execute();
                }
            }
        });

        String[] codeslist = getResources().getStringArray(R.array.codes);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_layout, R.id.textView, codeslist);
        spVehiclePlateCode.setAdapter(adapter);
        spVehiclePlateCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                hideSoftKeyboard(SpeedCalculatorActivity.this);
                if (position == 0)
                    spVehiclePlateCode.setSelection(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A lookup still running keeps its dialog on this screen: close it before the window goes.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        super.onDestroy();
    }

    void PageParsing() throws IOException {
        // The first GET loads the form and the session cookies that the submit step sends back.
        Connection.Response response = Jsoup.connect(URL).
                method(Connection.Method.GET)
                .userAgent(USER_AGENT)
                .execute();
        Document doc = response.parse();

        // select form and enter field values
        FormElement form = (FormElement) doc.select("[id=calculator]").first();
        checkElement("Calculation Form", form);

        Element vpn = form.select("input[name=plate_number]").first();
        checkElement("Vehicle Plate No Field", vpn);
        vpn.val(vehiclePlateNo);

        Element vpc = form.select("select[name=plate_code] option").first();
        checkElement("Vehicle Plate Code Field", vpc);
        // The chosen code is set as the value of the first option in the plate_code list before
        // the form is submitted.
        vpc.val(vehiclePlateCode);

        // Submitting with the earlier response's cookies keeps the same session, and the returned
        // page is parsed again into a new Document.
        doc = Jsoup.parse(form.submit().cookies(response.cookies())
                .userAgent(USER_AGENT)
                .execute().parse().html());

        // The first paragraph on the result page is taken as the ticket summary; a page with no
        // paragraph ends the lookup through checkElement.
        Element summary = doc.select("p").first();
        checkElement("Ticket Summary", summary);
        info = summary.text();

        // A page with no table adds no ticket lines, so only the summary is shown.
        Element table = doc.select("table").first();
        if (table != null) {
            // each ticket spans six consecutive cells
            Iterator<Element> tds = table.select("td").iterator();
            while (tds.hasNext()) {

                // Each pass reads six cells in a fixed order, so 12 cells produce two ticket
                // blocks, each ending in a blank line.
                text += "Ticket Number : " + tds.next().text() + "\n";
                text += "Ticket Date : " + tds.next().text() + "\n";
                text += "Ticket Amount : " + tds.next().text() + "\n";
                text += "Due Date : " + tds.next().text() + "\n";
                text += "Division : " + tds.next().text() + "\n";
                text += "Status : " + tds.next().text() + "\n\n";
            }
        }
    }

    /**
     * Throws an IOException naming the missing element, which doInBackground's handler catches.
     */
    public static void checkElement(String elementName, Element element) throws IOException {
        if (element == null) {
            throw new IOException("Unable to find " + elementName);
        }
    }

    private class Content extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(SpeedCalculatorActivity.this);
            mProgressDialog.setTitle("Please Wait...");
            mProgressDialog.show();
            // One lookup at a time: a second tap would add its lines to this one's.
            btSubmit.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                PageParsing();
            } catch (IOException e) {
                e.printStackTrace();
                // The summary view then shows this message, and any ticket lines appended before
                // the failure stay in text.
                info = "Unable to get the results. Please try again.";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            tvTicketsNo.setText(info);
            tvResult.setText(text);
            // The summary's only number picks the branch: 0 or 1 is rewritten in the singular, and
            // any other count, such as 10, keeps the site's summary.
            if (tvTicketsNo.getText().toString().matches("\\D*0\\D*")) {
                tvTicketsNo.setText("You have 0 Speed Ticket");
                divider.setVisibility(View.GONE);
            } else if (tvTicketsNo.getText().toString().matches("\\D*1\\D*")) {
                tvTicketsNo.setText("You have 1 Speed Ticket");
                divider.setVisibility(View.VISIBLE);
            } else
                divider.setVisibility(View.VISIBLE);
            // The button is turned back on before the dialog is dismissed, so another lookup can
            // start.
            btSubmit.setEnabled(true);
            mProgressDialog.dismiss();
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        // The keyboard is hidden through the window of the focused view, so nothing happens when
        // no view has focus; HIDE_NOT_ALWAYS leaves a keyboard the user opened explicitly on
        // screen.
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
