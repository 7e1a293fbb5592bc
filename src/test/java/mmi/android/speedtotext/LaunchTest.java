/*
 * Checks that the launcher entry opens MainActivity under the Global application, and that the
 * main screen follows the GPS state. With GPS on but no fix yet, the screen shows "No GPS" in grey
 * with its info panel hidden. After two fixes it shows the live reading in white, and it drops
 * back to "No GPS" when the provider is switched off. Each step's numbers are traced in the
 * comments below.
 */
package mmi.android.speedtotext;

import static mmi.android.speedtotext.Screens.fix;
import static mmi.android.speedtotext.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the launcher entry opens the main screen with Global as the application.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void startShowsNoGpsThenTheLiveReading() throws Exception {
        Screens.gps(true);
        Activity main = Screens.launch().get();
        assertSame(MainActivity.class, main.getClass());
        assertSame(Screens.global(), main.getApplication());
        TextView speed = (TextView) main.findViewById(R.id.activity_main_tvCurrentSpeed);
        assertEquals("No GPS", main.getTitle().toString());
        assertEquals(0xFF555555, speed.getCurrentTextColor());
        assertEquals(View.GONE, main.findViewById(R.id.activity_main_llInfo).getVisibility());

        // Two fixes 4 s apart at 12.5 m/s: 12.5 × 3.6 = 45 km/h, the average of the two samples is
        // 45.0, and 12.5 m/s × 4 s = 50 m shows as 0.05 km.
        fix(12.5f, 130, 0);
        fix(12.5f, 130, 4000);
        assertEquals("Speed to Text", main.getTitle().toString());
        assertEquals(0xFFFFFFFF, speed.getCurrentTextColor());
        assertEquals("45", speed.getText().toString());
        assertEquals("km/h", text(main, R.id.activity_main_tvSpeedUnit));
        // The altitude of 130 m shows as 130 − 52 = 78, the same offset that
        // altitudeIsShownLessSeaLevelInTheChosenUnit uses.
        assertEquals("78", text(main, R.id.activity_main_tvAltitude));
        assertEquals("78", text(main, R.id.activity_main_tvMaxAltitude));
        assertEquals("46.8", text(main, R.id.activity_main_tvMaxSpeed));
        assertEquals("45.0", text(main, R.id.activity_main_tvAverageSpeed));
        assertEquals("0.05", text(main, R.id.activity_main_tvDistance));
        // 52.52° gives 0.52 × 60 = 31.2 minutes and 0.2 × 60 = 12 seconds; 13.405° gives 24.3
        // minutes and 18 seconds.
        assertEquals("52°31'12\"", text(main, R.id.activity_main_tvLatitude));
        assertEquals("13°24'18\"", text(main, R.id.activity_main_tvLongitude));
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_llInfo).getVisibility());

        Screens.gps(false);
        assertEquals("No GPS", main.getTitle().toString());
        assertEquals(0xFF555555, speed.getCurrentTextColor());
    }
}
