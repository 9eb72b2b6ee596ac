// Stand-in for androidx.appcompat's AppCompatActivity (served only as an AAR over ~28 further AARs): a plain Activity.
package androidx.appcompat.app;

/**
 * Plain Activity here; real AppCompatActivity extends FragmentActivity.
 */
public class AppCompatActivity extends android.app.Activity {
}
