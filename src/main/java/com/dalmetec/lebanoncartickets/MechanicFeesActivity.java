/*
 * Looks up a vehicle's mechanic fees by scraping an online calculator form and shows the result. A
 * tap on submit stores the plate number and code in fields, then runs the Content task. Its
 * onPreExecute shows a progress dialog and disables the button, doInBackground calls PageParsing
 * to fill info and text, and onPostExecute copies them into the two text views. Those fields are
 * written by the UI thread before the task and by the background thread during it. The callbacks
 * of AsyncTask order these writes. The site address comes from the omt.site system property, or a
 * built-in default when the property is unset.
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

public class MechanicFeesActivity extends AppCompatActivity {

    /**
     * The selected string from R.array.codes is sent as the plate code.
     */
    Spinner spVehiclePlateCode;
    EditText etVehiclePlateNo;
    /**
     * tvTicketsNo shows the summary held in info, and tvResult shows the detail lines held in
     * text.
     */
    TextView tvTicketsNo, tvResult;
    Button btSubmit;
    /**
     * Separates the summary from the details; it stays hidden until a result other than zero fees
     * arrives.
     */
    View divider;

    /**
     * text collects detail lines by appending, so it must be cleared before each new lookup. info
     * is overwritten by each lookup: the response's summary, or an error message when it fails.
     */
    String text = "";
    String info = "";
    /**
     * Captured on the UI thread at each tap, then read by PageParsing on the background thread.
     */
    String vehiclePlateNo, vehiclePlateCode;

    /**
     * Created anew for each lookup in onPreExecute, and null until the first one, which is why
     * onDestroy checks it.
     */
    ProgressDialog mProgressDialog;

    /**
     * A desktop browser user agent, sent with both the GET and the form submit.
     */
    final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.103 Safari/537.36";
    final String URL = System.getProperty("omt.site", "https://www.omt.com.lb") + "/en/calculator/mechanic";

    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mechanic_fees);

        //for when attempting to connect to the internet on GUi thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        spVehiclePlateCode = findViewById(R.id.spVehiclePlateCode);
        etVehiclePlateNo = findViewById(R.id.etVehiclePlateNo);
        tvTicketsNo = findViewById(R.id.tvTicketsNo);
        btSubmit = findViewById(R.id.btSubmit);
        tvResult = findViewById(R.id.tvResult);
        divider = findViewById(R.id.divider);

        // Hidden at start, so nothing separates the empty views before the first lookup.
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
                hideSoftKeyboard(MechanicFeesActivity.this);

                vehiclePlateNo = etVehiclePlateNo.getText().toString();
                vehiclePlateCode = (String) spVehiclePlateCode.getSelectedItem();

                // Only emptiness is checked: an empty field stops here with a toast and no
                // request, while a value of spaces is sent as typed.
                if (vehiclePlateNo == null || vehiclePlateNo.length() == 0) {
                    Toast.makeText(MechanicFeesActivity.this, "Please provide the Vehicle Plate Number.", Toast.LENGTH_LONG).show();
                } else if (tvResult.length() > 0) {
                    text = "";
                    new Content().execute();
                } else {
                    new Content().execute();
                }
            }
        });


        // Each code is drawn through the textView inside spinner_layout, and getSelectedItem
        // returns the String itself, hence the cast at the tap.
        String[] array = getResources().getStringArray(R.array.codes);
        ArrayAdapter<String> codesAdapter = new ArrayAdapter<String>(this, R.layout.spinner_layout, R.id.textView, array);
        spVehiclePlateCode.setAdapter(codesAdapter);

        spVehiclePlateCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Picking a code closes any keyboard left open by the plate number field.
                hideSoftKeyboard(MechanicFeesActivity.this);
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
     * it. If the form, a field or the summary is missing, checkElement throws an IOException.
     */
    void PageParsing() throws IOException {

        // The first request fetches the blank form together with the session cookies that the
        // submit reuses.
        Connection.Response response = Jsoup.connect(URL)
                .method(Connection.Method.GET)
                .userAgent(USER_AGENT)
                .execute();

        Document document = response.parse();

        // first() returns null when nothing matches, and casting null does not throw, so
        // checkElement is what reports a missing form.
        FormElement form = (FormElement) document.select("[id=calculator]").first();
        checkElement("Calculation Form", form);

        Element plateNo = form.select("input[name=plate_number]").first();
        checkElement("Vehicle Plate No Field", plateNo);
        plateNo.val(vehiclePlateNo);

        // The value is written onto the first option of the select. jsoup submits that option's
        // value for the select when no option is marked selected.
        Element plateCode = form.select("select[name=plate_code] option").first();
        checkElement("Vehicle Plate Code Field", plateCode);
        plateCode.val(vehiclePlateCode);

        // form.submit() builds the request from the form's action, method and filled fields. The
        // GET's cookies and user agent are added to it.
        Connection.Response r = form.submit()
                .cookies(response.cookies())
                .userAgent(USER_AGENT)
                .execute();
        // The response is parsed, then its HTML is parsed again into a fresh Document, which is
        // searched below.
        Document doc = Jsoup.parse(r.parse().html());

        // The first paragraph of the result page is taken as the summary; if there is none,
        // checkElement throws, and info becomes the error message.
        Element meta = doc.select("p").first();
        checkElement("Summary", meta);
        info = meta.text();

        // With no table there are no detail rows, so text stays empty and only the summary is
        // shown.
        Element table = doc.select("table").first();
        if (table != null) {

            Elements tds = table.select("td");
            Iterator<Element> it = tds.iterator();

            // Each pass reads the five cells of one row in a fixed order: payment details, yearly
            // amount, penalties, exemption and yearly total.
            while (it.hasNext()) {

                text = text + "\nPayment Details : " + it.next().text() + "\n";
                text = text + "Amount per Year : " + it.next().text() + "\n";
                text = text + "Penalties : " + it.next().text() + "\n";
                text = text + "Penalties Exemption : " + it.next().text() + "\n";
                text = text + "Total Amount per Year : " + it.next().text() + "\n";
            }
        }

    }

    /**
     * Turns a missing element into an IOException whose message names it, for example "Unable to
     * find Summary". doInBackground catches it.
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

            // Kept in a field so that onPostExecute and onDestroy can both dismiss it.
            mProgressDialog = new ProgressDialog(MechanicFeesActivity.this);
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
                // No IOException can arise after info is set from the page, so a failure always
                // replaces the previous lookup's summary here.
                info = "Unable to get the results. Please try again.";
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            tvTicketsNo.setText(info);
            // An exact text comparison: only the summary "You have 0 Mechanic Fees" hides the
            // divider. Any other text shows it, the error message included.
            if (tvTicketsNo.getText().equals("You have 0 Mechanic Fees"))
                divider.setVisibility(View.GONE);
            else
                divider.setVisibility(View.VISIBLE);

            tvResult.setText(text);

            // The button comes back only after both views are filled, so the next tap sees
            // tvResult and clears text.
            btSubmit.setEnabled(true);
            mProgressDialog.dismiss();

        }
    }

    /**
     * Closes the soft keyboard of whichever view has focus, and does nothing when no view has
     * focus.
     */
    public static void hideSoftKeyboard(Activity activity) {

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();

        if (view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

    }
}
