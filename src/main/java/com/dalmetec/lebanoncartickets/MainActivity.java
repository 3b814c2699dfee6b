/*
 * Home screen that shows a banner ad and sends each of its three buttons to a calculator screen.
 * On create it starts the mobile ads SDK, loads the banner and loads one interstitial ad. A
 * listener requests a new interstitial each time the current one is closed, so a later tap can
 * have one ready. Each click handler shows the interstitial only if it has finished loading, then
 * starts its target activity in every case, so opening a screen never waits on an ad.
 */
package com.dalmetec.lebanoncartickets;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MainActivity extends AppCompatActivity {

    /**
     * Each button opens one calculator screen; the listeners are attached at the end of onCreate.
     */
    Button btSpeedTicketCalc, btParkMeter, btMechanicFees;
    private AdView mAdView;
    /**
     * One instance is shared by all three click handlers, so an ad shown from one button is the
     * one the others would have shown.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The completion callback is empty, and the ad requests below go out without waiting for
        // it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        // The unit id is set before the first loadAd call, which needs it.
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // Only closing an ad triggers a reload here; a failed load leaves isLoaded false, and
        // later taps then skip the ad.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        btSpeedTicketCalc = findViewById(R.id.btSpeedTicketCalc);
        btParkMeter = findViewById(R.id.btParkMeter);
        btMechanicFees = findViewById(R.id.btMechanicFees);

        btSpeedTicketCalc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no ad is ready the tap goes straight to the next screen; startActivity runs
                // either way.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
                Intent i = new Intent(MainActivity.this, SpeedCalculatorActivity.class);
                startActivity(i);
            }
        });

        btParkMeter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
                Intent i = new Intent(MainActivity.this, ParkMeterActivity.class);
                startActivity(i);
            }
        });

        btMechanicFees.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
                Intent i = new Intent(MainActivity.this, MechanicFeesActivity.class);
                startActivity(i);
            }
        });

    }
}
