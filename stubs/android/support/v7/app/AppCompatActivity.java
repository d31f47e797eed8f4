/*
 * Stand-in for the support library's AppCompatActivity, served only as an Android archive whose
 * resources this Maven build does not merge: a plain Activity, as much of it as this program uses.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * No support action bar, unlike the library class.
 */
public class AppCompatActivity extends Activity {
}
