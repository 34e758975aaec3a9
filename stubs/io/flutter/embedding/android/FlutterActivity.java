// Stand-in for the Flutter engine's FlutterActivity (the engine is not served): it creates a FlutterEngine and
// calls configureFlutterEngine as the real host does, and shows a FlutterView. No Dart code runs.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
        setContentView(new FlutterView(this));
    }

    /**
     * Empty in this stub, where Flutter's FlutterActivity registers the app's generated plugins
     * with the engine here.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine, for the code that plays the Flutter side. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
