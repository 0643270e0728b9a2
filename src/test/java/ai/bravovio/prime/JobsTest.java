package ai.bravovio.prime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    @Test
    public void linkOpensPageWithIt() {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_LINK, "{\"a\":1}");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, in).setup().get();
        assertEquals(MainActivity.PAGE + "&open=%7B%22a%22%3A1%7D", shadowOf(web(a)).getLastLoadedUrl());
    }

    static WebView web(Activity a) {
        return (WebView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }
}
