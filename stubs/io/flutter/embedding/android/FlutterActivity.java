/*
 * Stand-in for the Flutter embedding's FlutterActivity: the Flutter engine is the host that loads
 * this app's activities and is not served by any reachable registry. It holds only what the app
 * calls: an Activity that makes its engine in onCreate.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
