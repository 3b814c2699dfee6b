/*
 * Drives the three lookup screens end to end against a local HTTP server whose address goes into
 * the omt.site system property. Each test builds a fresh screen, fills the plate code and number,
 * taps submit and then polls the main looper until the progress dialog closes before reading the
 * summary, result and divider views. The class-wide server is started once before any test, and
 * the failure test points omt.site elsewhere and must restore it so that later tests reach the
 * shared server again.
 */
package com.dalmetec.lebanoncartickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import calculatorsite.CalculatorSite;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The three lookup screens against the calculator-site stand-in, which omt.site points them at. */
@RunWith(RobolectricTestRunner.class)
public class LookupTest {
    /**
     * The loop tests visit the screens in this order, so a failure message that comes from inside
     * a loop belongs to whichever screen was checked last.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(
            SpeedCalculatorActivity.class, ParkMeterActivity.class, MechanicFeesActivity.class);
    /**
     * This server is shared by every test in the class and is only stopped after all of them have
     * run.
     */
    private static HttpServer site;

    @BeforeClass
    public static void startSite() throws Exception {
        // Port 0 asks the system for any free port, so the real port has to be read back from the
        // bound address on the next line.
        site = CalculatorSite.start(0, Paths.get("stubs/site/records.txt"));
        System.setProperty("omt.site", "http://localhost:" + site.getAddress().getPort());
    }

    @AfterClass
    public static void stopSite() {
        site.stop(0);
    }

    @Test
    public void speedTicketsShowsBothRecords() throws Exception {
        // Each screen lays out its records differently: speed tickets end each block with a blank
        // line, park-meter blocks have no separator, and mechanic blocks start with a newline.
        assertShowsBothRecords(SpeedCalculatorActivity.class, "You have 2 Speed Tickets",
                "Ticket Number : SP-24017\nTicket Date : 2026-03-02\nTicket Amount : 200,000 LBP\n"
                        + "Due Date : 2026-04-01\nDivision : Beirut\nStatus : Unpaid\n\n"
                        + "Ticket Number : SP-25103\nTicket Date : 2026-06-18\nTicket Amount : 500,000 LBP\n"
                        + "Due Date : 2026-07-18\nDivision : Jounieh\nStatus : Paid\n\n");
    }

    @Test
    public void parkMeterShowsBothRecords() throws Exception {
        assertShowsBothRecords(ParkMeterActivity.class, "You have 2 Tickets",
                "Ticket Serial Number : PM-7781\nTicket Date : 2026-02-14\n"
                        + "Ticket Amount : 50,000 LBP\nMunicipality : Beirut\n"
                        + "Ticket Serial Number : PM-7902\nTicket Date : 2026-05-03\n"
                        + "Ticket Amount : 75,000 LBP\nMunicipality : Jounieh\n");
    }

    @Test
    public void mechanicFeesShowsBothRecords() throws Exception {
        assertShowsBothRecords(MechanicFeesActivity.class, "You have 2 Mechanic Fees",
                "\nPayment Details : Mechanic fees 2025\nAmount per Year : 1,200,000 LBP\n"
                        + "Penalties : 240,000 LBP\nPenalties Exemption : 0 LBP\n"
                        + "Total Amount per Year : 1,440,000 LBP\n"
                        + "\nPayment Details : Mechanic fees 2026\nAmount per Year : 1,500,000 LBP\n"
                        + "Penalties : 0 LBP\nPenalties Exemption : 0 LBP\n"
                        + "Total Amount per Year : 1,500,000 LBP\n");
    }

    @Test
    public void mechanicFeesWithNoRecordHidesDivider() throws Exception {
        // Plate 999 is expected to match no record, so the summary count is zero and the divider
        // must be hidden.
        Activity screen = lookup(MechanicFeesActivity.class, "M", "999");

        assertEquals("You have 0 Mechanic Fees", text(screen, R.id.tvTicketsNo));
        assertEquals(View.GONE, screen.findViewById(R.id.divider).getVisibility());
    }

    @Test
    public void ticketSummaryFollowsTheCount() throws Exception {
        // Each row holds a plate, a summary pattern and the expected divider state. The pattern
        // "%ss" pluralises the noun, so "Speed Ticket" becomes "You have 10 Speed Tickets" while a
        // count of 1 stays singular.
        Object[][] cases = {{"999", "You have 0 %s", View.GONE}, {"500", "You have 1 %s", View.VISIBLE},
                {"1010", "You have 10 %ss", View.VISIBLE}};
        for (Object[] c : cases) {
            Activity speed = lookup(SpeedCalculatorActivity.class, "B", (String) c[0]);
            assertEquals(String.format((String) c[1], "Speed Ticket"), text(speed, R.id.tvTicketsNo));
            assertEquals(c[2], speed.findViewById(R.id.divider).getVisibility());

            Activity parkMeter = lookup(ParkMeterActivity.class, "B", (String) c[0]);
            assertEquals(String.format((String) c[1], "Ticket"), text(parkMeter, R.id.tvTicketsNo));
            assertEquals(c[2], parkMeter.findViewById(R.id.divider).getVisibility());
        }
    }

    @Test
    public void emptyPlateNumberGivesToastAndNoRequest() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            // Resetting the dialog record makes the null check below reflect only this round, and
            // it also lets submit skip its wait loop at once.
            ShadowDialog.reset();
            ShadowToast.reset();
            lookup(type, "M", "");

            assertEquals("Please provide the Vehicle Plate Number.", ShadowToast.getTextOfLatestToast());
            // No progress dialog here means no lookup was started for the empty plate.
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void secondLookupReplacesTheFirstOnesLines() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = lookup(type, "M", "123456");
            // The second lookup runs on the same screen. The checks then look for text that only
            // the first answers held (Jounieh from the speed and park-meter results, the earlier
            // year from the mechanic result), so leftover lines would fail.
            submit(screen, "B", "500");

            String result = text(screen, R.id.tvResult);
            assertTrue(result, result.contains("2026"));
            assertTrue(result, !result.contains("Jounieh") && !result.contains("2025"));
        }
    }

    @Test
    public void failedLookupShowsAnError() throws Exception {
        // Pages under /no-summary/ hold the form and no summary paragraph; others hold no form.
        HttpServer broken = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A request whose path begins with /no-summary/ gets a calculator form but never a summary
        // paragraph. Every other path gets a page with no form at all.
        broken.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().startsWith("/no-summary/")
                    ? "<form id=\"calculator\"><select name=\"plate_code\"><option>Code</option></select>"
                            + "<input name=\"plate_number\"></form>"
                    : "Service unavailable").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        broken.start();
        String address = "http://localhost:" + broken.getAddress().getPort();
        try {
            // The three rounds cover a page without a form, a form without a summary, and, in the
            // last round, a server that has already been stopped so the connection itself fails.
            for (String brokenSite : new String[] {address + "/no-form", address + "/no-summary", address}) {
                if (brokenSite.equals(address)) {
                    broken.stop(0);
                }
                System.setProperty("omt.site", brokenSite);
                for (Class<? extends Activity> type : SCREENS) {
                    Activity screen = lookup(type, "M", "123456");

                    // The site is passed as the message so that a failure shows which of the three
                    // rounds broke.
                    assertEquals(brokenSite, "Unable to get the results. Please try again.", text(screen, R.id.tvTicketsNo));
                    assertEquals(brokenSite, "", text(screen, R.id.tvResult));
                }
            }
        } finally {
            // The finally block points omt.site back at the shared server, since later tests read
            // the property to find their site.
            broken.stop(0);
            System.setProperty("omt.site", "http://localhost:" + site.getAddress().getPort());
        }
    }

    @Test
    public void leavingDuringALookupClosesItsDialog() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            ((EditText) controller.get().findViewById(R.id.etVehiclePlateNo)).setText("123456");
            controller.get().findViewById(R.id.btSubmit).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            // The screen is torn down while its lookup is still running, so the dialog has to be
            // dismissed during teardown and not by a later result.
            controller.pause().stop().destroy();

            assertFalse(progress.isShowing());
            // Waiting and then idling lets the pending lookup finish and runs anything it posted
            // to the main looper inside this test, so a late delivery to the destroyed screen
            // shows up here.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void assertShowsBothRecords(Class<? extends Activity> type, String summary, String lines)
            throws InterruptedException {
        // Plate M 123456 is the one that every full expectation in this class is built around.
        Activity screen = lookup(type, "M", "123456");

        assertEquals(summary, text(screen, R.id.tvTicketsNo));
        assertEquals(lines, text(screen, R.id.tvResult));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.divider).getVisibility());
    }

    private static Activity lookup(Class<? extends Activity> type, String code, String plate)
            throws InterruptedException {
        // Calling setup takes a new activity through create, start and resume, so each lookup
        // begins on an untouched screen.
        Activity screen = Robolectric.buildActivity(type).setup().get();
        submit(screen, code, plate);
        return screen;
    }

    /** Picks the code, types the plate, taps btSubmit and waits until the lookup has shown. */
    private static void submit(Activity screen, String code, String plate) throws InterruptedException {
        // The spinner position is found by looking the letter up in the same R.array.codes
        // resource, so it follows that array's order.
        String[] codes = screen.getResources().getStringArray(R.array.codes);
        ((Spinner) screen.findViewById(R.id.spVehiclePlateCode)).setSelection(Arrays.asList(codes).indexOf(code));
        ((EditText) screen.findViewById(R.id.etVehiclePlateNo)).setText(plate);
        screen.findViewById(R.id.btSubmit).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The loop polls every 10 ms for at most about 10 s, idling the main looper each time so
        // that results posted back can close the dialog. Running out of time does not fail the
        // test, which leaves that to the assertions that follow. With no dialog the loop exits
        // immediately.
        for (int waited = 0; progress != null && progress.isShowing() && waited < 10000; waited += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
