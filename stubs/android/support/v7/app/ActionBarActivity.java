// Stand-in for com.android.support:appcompat-v7 (not served here): the older name of AppCompatActivity.
package android.support.v7.app;

public class ActionBarActivity extends AppCompatActivity {
}
