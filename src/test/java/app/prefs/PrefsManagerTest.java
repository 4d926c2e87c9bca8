package app.prefs;

import com.galtator.barcodescanner.pro.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrefsManagerTest {

    @Test
    public void stringListsJoinWithDoubleExclamationAndClearWhenEmptyOrNull() {
        AppTestSupport.resetPrefs();
        PrefsManager prefs = PrefsManager.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(prefs.getStringList("k").isEmpty());

        prefs.putStringList("k", new ArrayList<>(Arrays.asList("a b", " ", "x‼y")));
        assertEquals("a b‼ ‼x!!y", RuntimeEnvironment.getApplication()
                .getSharedPreferences("qr_bar", 0).getString("k", null));
        assertEquals(Arrays.asList("a b", " ", "x!!y"), prefs.getStringList("k"));

        prefs.putStringList("k", new ArrayList<String>());
        assertTrue(prefs.getStringList("k").isEmpty());
        prefs.putStringList("k", new ArrayList<>(Arrays.asList("a")));
        prefs.putStringList("k", null);
        assertTrue(prefs.getStringList("k").isEmpty());
    }
}
