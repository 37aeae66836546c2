/*
 * Sets a single yellow TextView as its content, giving the tests an activity with a visible view
 * to track and capture.
 */
package io.peltadex.crash.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The example app's one screen.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Example");
        text.setTextColor(Color.BLACK);
        text.setBackgroundColor(Color.YELLOW);
        setContentView(text);
    }
}
