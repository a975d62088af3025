// Stand-in for com.android.support:support-fragment's FragmentActivity, which can't load here (it needs
// android.arch.lifecycle, not served). GoogleApiClient.Builder refers to it; nothing in the app uses it.
package android.support.v4.app;

import android.app.Activity;

/**
 * Hosts no fragments, unlike the support library class.
 */
public class FragmentActivity extends Activity {
}
