// Stand-in for com.android.support:appcompat-v7 (not served here): the activity base class with
// its support action bar, handing on to the platform Activity's own action bar.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
	public ActionBar getSupportActionBar() {
		return new ActionBar(getActionBar());
	}
}
