/*
 * Stand-in for the support library's AppCompatActivity, which no reachable registry serves: a
 * plain Activity, as much of it as this program uses.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
