/*
 * Looks up a vehicle's parking meter tickets by scraping an online calculator form and shows a
 * summary and one block of lines per ticket. A submit tap saves the plate number and code, then
 * runs the Content task. The task shows a dialog and disables the button, runs PageParsing on a
 * background thread to fill info and text, then writes both into the views and rewrites a zero or
 * one count in the singular. The fields info and text pass data between the tap, the background
 * parse and the UI update. The site base comes from the omt.site system property or a built-in
 * default.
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
import org.jsoup.select.Elements;

public class ParkMeterActivity extends AppCompatActivity {

    Spinner spVehiclePlateCode;
    EditText etVehiclePlateNo;
    TextView tvTicketsNo, tvResult;
    Button btSubmit;

    /**
     * text builds up ticket lines by appending, so the submit handler empties it before a repeat
     * lookup. info is replaced by each lookup with the page summary or an error message.
     */
    String text = "";
    String info = "";
    /**
     * Read from the views at each tap, before the task starts, and used by PageParsing on the
     * background thread.
     */
    String vehiclePlateNo, vehiclePlateCode;

    /**
     * Stays null until the first lookup; each run of the Content task makes a new dialog.
     */
    ProgressDialog mProgressDialog;
    View divider;

    /**
     * Desktop browser user agent, sent with both requests of a lookup.
     */
    final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.103 Safari/537.36";
    /**
     * For example, with omt.site unset, the default base followed by /en/calculator/park-meter is
     * fetched.
     */
    final String URL = System.getProperty("omt.site", "https://www.omt.com.lb") + "/en/calculator/park-meter";

    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_park_meter);

        //for when attempting to connect to the internet on GUi thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        spVehiclePlateCode = findViewById(R.id.spVehiclePlateCode);
        etVehiclePlateNo = findViewById(R.id.etVehiclePlateNo);
        tvTicketsNo = findViewById(R.id.tvTicketsNo);
        btSubmit = findViewById(R.id.btSubmit);
        tvResult = findViewById(R.id.tvResult);
        divider = findViewById(R.id.divider);

        // Hidden until a result with at least one ticket, or an error, is shown.
        divider.setVisibility(View.GONE);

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
            public void onClick(View view) {
                hideSoftKeyboard(ParkMeterActivity.this);

                vehiclePlateNo = etVehiclePlateNo.getText().toString();
                vehiclePlateCode = (String) spVehiclePlateCode.getSelectedItem();

                // An empty plate number gets a toast and no request; anything else, even spaces,
                // is sent.
                if (vehiclePlateNo == null || vehiclePlateNo.length() == 0) {
                    Toast.makeText(ParkMeterActivity.this, "Please provide the Vehicle Plate Number.", Toast.LENGTH_LONG).show();
                } else if (tvResult.length() > 0) {
                    // tvResult shows the last lookup's text, so a filled view means text must be
                    // emptied here, or the new ticket lines would follow the old ones.
                    text = "";
                    new Content().execute();
                } else {
                    new Content().execute();
                }
            }
        });


        // The codes array feeds the spinner through the textView of spinner_layout, and the
        // selected String is what the tap reads.
        String[] array = getResources().getStringArray(R.array.codes);
        ArrayAdapter<String> codesAdapter = new ArrayAdapter<>(this, R.layout.spinner_layout, R.id.textView, array);
        spVehiclePlateCode.setAdapter(codesAdapter);

        spVehiclePlateCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Any selection closes the keyboard that the plate number field may have opened.
                hideSoftKeyboard(ParkMeterActivity.this);
                if (position == 0) {
                    spVehiclePlateCode.setSelection(0);
                }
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

    /**
     * Runs on the background thread of Content. It GETs the page, fills in the form, then submits
     * it. A missing form, field or summary surfaces as an IOException from checkElement.
     */
    void PageParsing() throws IOException {

        // The GET supplies both the form to fill and the cookies sent back with the submit.
        Connection.Response response = Jsoup.connect(URL)
                .method(Connection.Method.GET)
                .userAgent(USER_AGENT)
                .execute();

        Document document = response.parse();

        // A null from first() passes the cast, and checkElement then throws with the form's label.
        FormElement form = (FormElement) document.select("[id=calculator]").first();
        checkElement("Calculation Form", form);

        Element plateNo = form.select("input[name=plate_number]").first();
        checkElement("Vehicle Plate No Field", plateNo);
        plateNo.val(vehiclePlateNo);

        // The code is set as the value of the select's first option. jsoup sends that value when
        // no option is marked selected.
        Element plateCode = form.select("select[name=plate_code] option").first();
        checkElement("Vehicle Plate Code Field", plateCode);
        plateCode.val(vehiclePlateCode);

        // The submitted request takes its address, method and fields from the form, plus the first
        // response's cookies and the same user agent.
        Connection.Response r = form.submit()
                .cookies(response.cookies())
                .userAgent(USER_AGENT)
                .execute();

        Document doc = Jsoup.parse(r.parse().html());

        // The first paragraph of the result is the summary, which onPostExecute may rewrite.
        // Without one, the lookup fails with "Unable to find Ticket Summary".
        Element meta = doc.select("p").first();
        checkElement("Ticket Summary", meta);
        info = meta.text();

        // A page with no table adds no lines, so only the summary shows.
        Element table = doc.select("table").first();

        if (table != null) {

            Elements tds = table.select("td");
            Iterator<Element> it = tds.iterator();

            // Each pass reads one ticket as four cells in order. For example, two tickets give
            // eight cells, two passes and eight lines.
            while (it.hasNext()) {
                text = text + "Ticket Serial Number : " + it.next().text() + "\n";
                text = text + "Ticket Date : " + it.next().text() + "\n";
                text = text + "Ticket Amount : " + it.next().text() + "\n";
                text = text + "Municipality : " + it.next().text() + "\n";
            }
        }
    }

    /**
     * Converts a null element into an IOException whose message ends with the label, which is what
     * the task's catch handles.
     */
    public static void checkElement(String label, Element element) throws IOException {
        if (element == null) {
            throw new IOException("Unable to find " + label);
        }
    }

    private class Content extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The field is set here so that onPostExecute and onDestroy can dismiss it.
            mProgressDialog = new ProgressDialog(ParkMeterActivity.this);
            mProgressDialog.setTitle("Please Wait...");
            mProgressDialog.show();
            // One lookup at a time: a second tap would add its lines to this one's.
            btSubmit.setEnabled(false);

        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // On an IOException the summary becomes an error message, and onPostExecute shows
                // it with the text cleared before the lookup.
                PageParsing();
            } catch (IOException e) {
                e.printStackTrace();
                // Parsing does no I/O after info is set, so on this path info never holds part of
                // a result.
                info = "Unable to get the results. Please try again.";
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The error message has no digit, so neither pattern below matches it and the divider
            // shows with the message.
            tvTicketsNo.setText(info);
            tvResult.setText(text);
            // The summary's only number picks the branch: 0 or 1 is rewritten in the singular, and
            // any other count, such as 10, keeps the site's summary.
            if (tvTicketsNo.getText().toString().matches("\\D*0\\D*")) {
                tvTicketsNo.setText("You have 0 Ticket");
                divider.setVisibility(View.GONE);
            } else if (tvTicketsNo.getText().toString().matches("\\D*1\\D*")) {
                tvTicketsNo.setText("You have 1 Ticket");
                divider.setVisibility(View.VISIBLE);
            } else
                divider.setVisibility(View.VISIBLE);

            // Enabling the button after the views are set means the next tap sees the old result
            // and resets text.
            btSubmit.setEnabled(true);
            mProgressDialog.dismiss();

        }
    }

    /**
     * Hides the soft keyboard by the window token of the focused view; with no focused view
     * nothing happens.
     */
    public static void hideSoftKeyboard(Activity activity) {

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();

        if (view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

    }
}
