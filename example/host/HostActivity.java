/*
 * Builds the host app's only screen in code, with no layout resource: a vertical LinearLayout that
 * holds a welcome TextView above a Checkout button. Tapping the button records the goal "checkout"
 * through Optimizely's static trackEvent, which reaches the shared SDK instance that
 * HostApplication started.
 */
package host;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.optimizely.Optimizely;

/** The host app's one screen, built in code: a welcome text and a button that tracks a goal. */
public class HostActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView welcome = new TextView(this);
        welcome.setText("Welcome to the shop");
        Button checkout = new Button(this);
        checkout.setText("Checkout");
        checkout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This adds the goal to the shared instance's log buffer, which startOptimizely
                // replaces; it therefore relies on the SDK having started before any tap.
                Optimizely.trackEvent("checkout");
            }
        });
        layout.addView(welcome);
        layout.addView(checkout);
        setContentView(layout);
    }
}
